package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

/**
 * A request of the older map form: query params in GET (with the "action"), body params in POST.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGSRequest {
    @NonNull
    protected final MRGSMap mGet = new MRGSMap();
    @NonNull
    protected final MRGSMap mPost = new MRGSMap();

    @NonNull
    public MRGSMap toMap() {
        MRGSMap map = new MRGSMap();
        map.put("GET", mGet);
        map.put("POST", mPost);
        return map;
    }
}
