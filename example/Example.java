// The host's part, as an application plays it: the validator bean in a plain Spring context.
// Arguments: ARCHIVE LICENSE_ENTRY PRIVATE_KEY_ENTRY PUBLIC_KEY_ENTRY PASSPHRASE_BASE64 AMOUNT MODULE TYPE=USAGE...
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;

import org.norvadex.commons.entitlements.exception.EntitlementException;
import org.norvadex.commons.entitlements.manager.LicenseUpdatedEvent;
import org.norvadex.commons.entitlements.model.EntitlementType;
import org.norvadex.commons.entitlements.model.Module;
import org.norvadex.commons.entitlements.usage.EntitlementUsageProvider;
import org.norvadex.commons.entitlements.validator.impl.DefaultEntitlementValidatorImpl;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;

public class Example {

    /**
     * Fixed argument positions: args[0] to args[4] configure the bean, args[5] is the amount
     * requested for every type and args[6] the module name, and everything from args[7] on is
     * usage, so fewer than seven arguments fail with ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        var amount = Integer.parseInt(args[5]);
        var module = Module.valueOf(args[6]);
        // EnumMap iterates in enum declaration order, so results print in that order rather than
        // argument order, and a type given twice keeps its last usage.
        var usage = new EnumMap<EntitlementType, Integer>(EntitlementType.class);
        for (var arg : Arrays.copyOfRange(args, 7, args.length)) {
            // USER=8 splits into USER and 8, mapping USER to usage 8; names must match enum
            // constants exactly or valueOf throws IllegalArgumentException.
            var typeAndUsage = arg.split("=");
            usage.put(EntitlementType.valueOf(typeAndUsage[0]), Integer.valueOf(typeAndUsage[1]));
        }
        // The provider reports, for the chosen module, exactly the types given on the command line
        // with their fixed usages.
        var provider = new EntitlementUsageProvider() {
            public Module getModule() {
                return module;
            }

            public Collection<EntitlementType> getSupportedEntitlements() {
                return usage.keySet();
            }

            public int getEntitlementUsage(EntitlementType type) {
                return usage.get(type);
            }
        };

        try (var context = new GenericApplicationContext()) {
            // setInitMethodName makes refresh call init after the properties below are set through
            // the bean's setters; args[4], the Base64 passphrase, goes in as privateKeyResolver.
            context.registerBean("entitlementValidator", DefaultEntitlementValidatorImpl.class, bean -> {
                bean.setInitMethodName("init");
                bean.getPropertyValues()
                        .add("licenseFile", new FileSystemResource(args[0]))
                        .add("licenseName", args[1])
                        .add("privateKeyName", args[2])
                        .add("publicKeyName", args[3])
                        .add("privateKeyResolver", args[4])
                        .add("provider", provider);
            });
            // A licence that can't be loaded stops the context here, and the example with it
            context.refresh();

            var validator = context.getBean(DefaultEntitlementValidatorImpl.class);
            // Each type gets the same amount, and a refusal prints the exception's simple class
            // name and message instead of stopping the loop.
            for (var type : usage.keySet()) {
                try {
                    validator.validateEntitlement(type, amount);
                    System.out.println(type + " +" + amount + ": ok");
                } catch (EntitlementException e) {
                    System.out.println(type + " +" + amount + ": " + e.getClass().getSimpleName() + ": "
                            + e.getMessage());
                }
            }
            System.out.println("id: " + validator.getId());
            System.out.println("client id: " + validator.getClientId());
            System.out.println("version: " + validator.getVersion());
            System.out.println("description: " + validator.getDescription());
            // Publishing LicenseUpdatedEvent asks every license-aware bean in the context to
            // reload its license before the context closes.
            context.publishEvent(new LicenseUpdatedEvent(context));
        }
    }

}
