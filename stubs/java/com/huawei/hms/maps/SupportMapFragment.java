// Stand-in for Huawei HMS Map Kit (com.huawei.hms:maps), not served by any registry here.
// The map never becomes ready: getMapAsync keeps the callback and never calls it.
package com.huawei.hms.maps;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    public void getMapAsync(OnMapReadyCallback callback) {}
}
