package com.jalrivio.ruskin.data.model.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;

class GeoDataFixDaoTest {

    @TempDir
    Path dir;

    @Test
    void geoRowsAreKeyedByTheirNewRegionRows() throws Exception {
        ConnectionProvider provider = new ConnectionProvider(dir.resolve("gps.rsk").toString());
        try {
            GeoDataFixDao dao = GeoDataFixDao.getDao(provider);
            // Id -1 is given to regions not yet stored, so each geo row must take the id its new
            // region row got.
            dao.insertGpsRegion(new GpsRegion(-1, "gps", 1000L, 2000L, "a", "", 1.0, 2.0));
            dao.insertGpsRegion(new GpsRegion(-1, "gps", 3000L, 4000L, "b", "", 3.0, 4.0));
            try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM regionGeoData g JOIN region r ON g.regionID = r.regionID")) {
                // Two regions give two geo rows, and both must join a region; a geo row still
                // keyed by -1 would join none.
                assertEquals(2, rs.getInt(1));
            }
        } finally {
            provider.close();
        }
    }
}
