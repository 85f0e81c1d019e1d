package net.renvonia.cmsv6.view;

import com.google.gson.JsonObject;

import java.util.List;

import net.renvonia.testing.AppTestBase;
import net.renvonia.testing.WebMap;

import org.robolectric.annotation.Config;

/** The track screens' tests: the web map's scripts recorded, and the stand-in's track data. */
@Config(shadows = WebMap.Recording.class)
abstract class TrackTestBase extends AppTestBase {

    /** The vehicle's track history segments in the data (all days). */
    protected List<JsonObject> segments(String vehiIdno) {
        return select("trackHistory", "startTime", vehiIdno, "", "~");
    }
}
