package com.calvodex.servicedesk.accesscontrol;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * provides the placeholders that can be obtained using their key or constant name.
 */
public enum AccessControlPlaceholder {

    /**
     * If the technician check throws, the result is false, so a failure denies rather than grants.
     */
    ALL_TECH { //To identify if the current logged-in user a tech or not.
        @Override
        public boolean execute(Long userId) {
            try {
                return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
            } catch (Exception e) {
                return false;
            }
        }
    };

    static final Map<String, AccessControlPlaceholder> HOLDER_MAP;

    static {
        final Map<String, AccessControlPlaceholder> tempMap = new HashMap<>();

        tempMap.put(AccessControlConstants.ALL_TECH, ALL_TECH);

        HOLDER_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Looks up by constant key first, then by upper-cased enum name, e.g. "all_tech" gives
     * ALL_TECH. An unknown name throws IllegalArgumentException instead of returning null, and a
     * null name throws NullPointerException.
     */
    public static AccessControlPlaceholder getHolder(String holder) {
        AccessControlPlaceholder hold = HOLDER_MAP.get(holder);
        if (hold == null) {
            hold = AccessControlPlaceholder.valueOf(holder.toUpperCase());
        }
        return hold;
    }

    /**
     * executes the respective placeholder's operation and returns the result depending on it
     *
     * @return result depending on the respective placeholder's operation for the specific user
     */
    public boolean execute(Long userId) {
        // Constants that do not override this grant nothing.
        return false;
    }
}
