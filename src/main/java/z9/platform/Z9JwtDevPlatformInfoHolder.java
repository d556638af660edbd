/*
 * Builds one shared DevPlatformInfo for the Z9_JWT device platform at class load, mapping the
 * Z9_JWT credential technology to its present-credential processor factory.
 */
package z9.platform;

import z9.drivers.z9jwt.Z9JwtPresentCredProcessorFactory;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.cred.CredTechnology;
import z9.om.dev.DevPlatform;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public final class Z9JwtDevPlatformInfoHolder implements DevPlatformInfoHolder {
    private static final DevPlatformInfo INSTANCE;
    
    static {
        INSTANCE = new DevPlatformInfoBuilder(DevPlatform.Z9_JWT)
                .presentCredProcessorFactory(CredTechnology.Z9_JWT, new Z9JwtPresentCredProcessorFactory())
                .build();
    }
    
    @Override
    public DevPlatformInfo getInstance() {
        // Every call returns the same object, so all callers share one factory instance.
        return INSTANCE;
    }
}
