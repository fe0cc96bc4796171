// Stand-in for the patched mod's Config (not its code): the profile chosen for a dimension.
package mcjty.lostcities.setup;

import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;

public class Config {
    public static final ConfigValue<String> SELECTED_PROFILE = new ConfigValue<>("");
    public static final ConfigValue<String> SELECTED_CUSTOM_JSON = new ConfigValue<>("");
    public static final ConfigValue<String> SELECTED_DIMENSION = new ConfigValue<>("");

    public static String getProfileForDimension(String dimension) {
        String profile = "default";
        SELECTED_DIMENSION.set(dimension);
        SELECTED_PROFILE.set(profile);
        SELECTED_CUSTOM_JSON.set("{\"profile\":\"" + profile + "\"}");
        return profile;
    }
}
