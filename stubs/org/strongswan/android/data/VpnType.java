// Stand-in for the strongSwan IKEv2 engine (org.strongswan.android), a whole VPN engine with native
// code that is not served anywhere: the kinds of VPN profile and what each needs.
package org.strongswan.android.data;

import java.util.EnumSet;

public enum VpnType {
    IKEV2_EAP(EnumSet.of(VpnTypeFeature.USER_PASS));

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final EnumSet<VpnTypeFeature> mFeatures;

    VpnType(EnumSet<VpnTypeFeature> features) {
        mFeatures = features;
    }

    public boolean has(VpnTypeFeature feature) {
        return mFeatures.contains(feature);
    }
}
