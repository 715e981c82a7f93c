package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.schema.SqlParameters;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The raw instrument memory downloaded into an RSK file (table download). Each row is one chunk: the
 * dataset and schedule it belongs to (no schedule for system events and for pre-Gen4 data), its
 * {@link DownloadDatasetType} name, its byte offset in the stream of its schedule and type, and its
 * bytes. The row id is the chunk id; chunks are numbered in the order they are saved, so the ids
 * are also the part numbers of a download.
 * <p>
 * Gen4 instruments store DATA, EVENTS, META, CALIBRATION and SENSOR chunks. Earlier instruments
 * store their CALBIN00 (legacy) chunks.
 */
public class DownloadDao extends RskDao {

    private static final String TABLE = "download";

    /**
     * CALIBRATION and SENSOR are left out, so only data, events and meta chunks mark a Gen4
     * dataset.
     */
    private static final List<DownloadDatasetType> GEN4_TYPES =
        List.of(DownloadDatasetType.DATA, DownloadDatasetType.EVENTS, DownloadDatasetType.META);

    /** Types whose chunks hold sample data: Gen4 data and the legacy data blocks. */
    private static final List<DownloadDatasetType> DATA_TYPES =
        List.of(DownloadDatasetType.DATA, DownloadDatasetType.CALBIN00_DATA, DownloadDatasetType.RAWBIN00_DATA);

    private static final List<DownloadDatasetType> LEGACY_DATA_TYPES =
        List.of(DownloadDatasetType.CALBIN00_DATA, DownloadDatasetType.RAWBIN00_DATA);

    private static final String INSERT =
        "INSERT INTO download (datasetId, scheduleId, type, offset, data) VALUES (?, ?, ?, ?, ?)";

    /**
     * The row id becomes the chunk index. Every query using this mapper must select id, offset and
     * data.
     */
    private static final RowMapper<ChunkData> CHUNK_MAPPER =
        rs -> new ChunkData(rs.getInt("id"), rs.getInt("offset"), rs.getBytes("data"));

    public DownloadDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        executeSql("CREATE TABLE download ( id INTEGER PRIMARY KEY,\n"
            + "    datasetId INTEGER NOT NULL REFERENCES dataset(id),\n"
            + "    scheduleId INTEGER REFERENCES schedule(id),\n"
            + "    type TEXT NOT NULL,\n"
            + "    offset INTEGER NOT NULL,\n"
            + "    data BLOB )\n");
    }

    @Override
    public boolean isValid() {
        return tableExists(TABLE);
    }

    /**
     * Copies every chunk into the database attached as targetDb, when asked to.
     */
    public void exportToAttachedDb(boolean copyDownload) {
        if (copyDownload) {
            // SELECT * copies by column position, including id. The target table needs the same
            // columns in the same order, and the part numbers keep their values.
            executeSql("INSERT INTO targetDb.download SELECT * FROM download");
        }
    }

    // Saving

    /**
     * Stores one chunk under the dataset and schedule its labels name.
     *
     * @return true when the row was written
     */
    public boolean saveChunk(TypedDataChunk chunk) {
        // Each call resolves both labels with its own queries. saveChunks caches these lookups
        // instead.
        final int datasetId = resolveDatasetId(chunk.getDatasetLabel());
        final Integer scheduleId = resolveScheduleId(datasetId, chunk.getScheduleLabel());
        return getQueryRunner().insert(INSERT, datasetId, scheduleId, chunk.getType().name(), chunk.getOffset(),
            chunk.getData()) > 0;
    }

    /**
     * Stores the chunks in one transaction.
     *
     * @return true when every chunk was written
     */
    public boolean saveChunks(List<TypedDataChunk> chunks) {
        if (chunks.isEmpty()) {
            return true;
        }
        // Labels are resolved once per batch. String.valueOf lets a null dataset label serve as a
        // key.
        final Map<String, Integer> datasetIds = new HashMap<>();
        final Map<String, Integer> scheduleIds = new HashMap<>();
        final List<SqlParameters> rows = new ArrayList<>();
        for (TypedDataChunk chunk : chunks) {
            final int datasetId = datasetIds.computeIfAbsent(String.valueOf(chunk.getDatasetLabel()),
                label -> resolveDatasetId(chunk.getDatasetLabel()));
            // Schedule labels belong to a dataset, so the key joins both, as in "3/A".
            final Integer scheduleId = scheduleIds.computeIfAbsent(datasetId + "/" + chunk.getScheduleLabel(),
                key -> resolveScheduleId(datasetId, chunk.getScheduleLabel()));
            rows.add(new SqlParameters().add(datasetId).add(scheduleId).add(chunk.getType().name())
                .add(chunk.getOffset()).add(chunk.getData()));
        }
        // True only when the batch reports one result for each row.
        return getQueryRunner().batch(INSERT, rows).length == rows.size();
    }

    /**
     * The dataset with the label; without a label (or with an unknown one) the first dataset of the
     * file, 1 when the file has none yet.
     */
    private int resolveDatasetId(String datasetLabel) {
        if (datasetLabel != null) {
            final int id = getQueryRunner().fetchScalar("SELECT id FROM dataset WHERE label = ?", datasetLabel);
            // A non-positive result counts as an unknown label.
            if (id > 0) {
                return id;
            }
        }
        // Chunks saved before the file has any dataset rows are stored under dataset 1.
        final int first = tableExists("dataset") ? getQueryRunner().fetchScalar("SELECT MIN(id) FROM dataset") : 0;
        return first > 0 ? first : 1;
    }

    /**
     * The schedule of the dataset with the label, null for chunks without schedule (no or empty
     * label, or a label the file does not know).
     */
    private Integer resolveScheduleId(int datasetId, String scheduleLabel) {
        // Files without a schedule table, such as pre-Gen4 files, store every chunk with a null
        // schedule.
        if (scheduleLabel == null || scheduleLabel.isEmpty() || !tableExists("schedule")) {
            return null;
        }
        final int id = getQueryRunner().fetchScalar("SELECT id FROM schedule WHERE datasetId = ? AND label = ?",
            datasetId, scheduleLabel);
        return id > 0 ? id : null;
    }

    // Counting

    /**
     * Number of data chunks stored for the dataset.
     */
    public int countActualNumberOfDownloadParts(int datasetId) {
        // typeList and params must be built from the same list so the placeholders match the bound
        // values. DATA_TYPES gives "?, ?, ?" and binds (id, "DATA", "CALBIN00_DATA",
        // "RAWBIN00_DATA").
        return getQueryRunner().fetchScalar(
            String.format("SELECT COUNT(*) FROM download WHERE datasetId = ? AND type IN (%s)", typeList(DATA_TYPES)),
            params(datasetId, DATA_TYPES));
    }

    public int countDownloadChunks(int datasetId, DownloadDatasetType type) {
        return getQueryRunner().fetchScalar("SELECT COUNT(*) FROM download WHERE datasetId = ? AND type = ?",
            datasetId, type.name());
    }

    public boolean hasDataInDownloadTable(int datasetId) {
        // The table is checked first, so a file without it gives false rather than a failed query.
        return tableExists(TABLE)
            && getQueryRunner().fetchScalar("SELECT EXISTS(SELECT 1 FROM download WHERE datasetId = ?)", datasetId) == 1;
    }

    /**
     * True when the dataset holds Gen4 chunks (data, events or meta).
     */
    public boolean isGen4InstrumentDataset(int datasetId) {
        return getQueryRunner().fetchScalar(
            String.format("SELECT EXISTS(SELECT 1 FROM download WHERE datasetId = ? AND type IN (%s))",
                typeList(GEN4_TYPES)),
            params(datasetId, GEN4_TYPES)) == 1;
    }

    /**
     * Offset of the last chunk of the type for each schedule label; chunks without schedule (system
     * events) are under the null key.
     */
    public Map<String, Integer> getLastChunkOffset(int datasetId, DownloadDatasetType type) {
        final Map<String, Integer> offsets = new HashMap<>();
        // Chunks with a null scheduleId form one group. The LEFT JOIN keeps them, with a null
        // label.
        final String sql = "SELECT s.label AS label, MAX(d.offset) AS lastOffset FROM download d "
            + "LEFT JOIN schedule s ON d.scheduleId = s.id "
            + "WHERE d.datasetId = ? AND d.type = ? GROUP BY d.scheduleId";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, datasetId);
            statement.setString(2, type.name());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    offsets.put(rs.getString("label"), rs.getInt("lastOffset"));
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return offsets;
    }

    /**
     * Bytes downloaded so far for the schedule and type: the offset just past the last chunk. An
     * empty or null label counts the chunks of every schedule.
     */
    public int getNumberOfDownloadBytes(int datasetId, String scheduleLabel, DownloadDatasetType type) {
        if (scheduleLabel == null || scheduleLabel.isEmpty()) {
            // The result is the largest chunk end over every schedule, not their sum. A last chunk
            // at offset 4096 holding 512 bytes gives 4608.
            return getQueryRunner().fetchScalar(
                "SELECT MAX(offset + LENGTH(data)) FROM download WHERE datasetId = ? AND type = ?",
                datasetId, type.name());
        }
        // The inner join leaves out chunks without schedule.
        return getQueryRunner().fetchScalar("SELECT MAX(d.offset + LENGTH(d.data)) FROM download d "
            + "JOIN schedule s ON d.scheduleId = s.id WHERE d.datasetId = ? AND d.type = ? AND s.label = ?",
            datasetId, type.name(), scheduleLabel);
    }

    /**
     * Bytes of data downloaded so far for each schedule id: the offset just past its last data
     * chunk.
     */
    public Map<Integer, Integer> getNumberOfDataBytes(int datasetId) {
        final RowMapper<Map.Entry<Integer, Integer>> mapper =
            rs -> Map.entry(rs.getInt("scheduleId"), rs.getInt("bytes"));
        // Null schedule ids are excluded because getInt would read them as 0. GROUP BY keeps the
        // keys unique, which toMap requires.
        return getQueryRunner().fetch(mapper,
                "SELECT scheduleId, MAX(offset + LENGTH(data)) AS bytes FROM download "
                    + "WHERE datasetId = ? AND type = ? AND scheduleId IS NOT NULL GROUP BY scheduleId",
                datasetId, DownloadDatasetType.DATA.name())
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Total number of data bytes stored for the dataset.
     */
    public int getTotalDownloadBytes(int datasetId) {
        // This is the sum of lengths, not an end offset, and it covers legacy data blocks too.
        return getQueryRunner().fetchScalar(
            String.format("SELECT SUM(LENGTH(data)) FROM download WHERE datasetId = ? AND type IN (%s)",
                typeList(DATA_TYPES)),
            params(datasetId, DATA_TYPES));
    }

    // Reading

    public ChunkData selectChunk(int chunkId) {
        return getQueryRunner().fetchFirst(CHUNK_MAPPER, "SELECT id, offset, data FROM download WHERE id = ?", chunkId);
    }

    /**
     * The data chunk of the dataset with the given id (part number), null when there is none.
     */
    public ChunkData getChunkData(int datasetId, int partNumber) {
        // Only the id and the dataset are matched, not the type.
        return getQueryRunner().fetchFirst(CHUNK_MAPPER,
            "SELECT id, offset, data FROM download WHERE datasetId = ? AND id = ?", datasetId, partNumber);
    }

    /**
     * The first chunk of the type at or after the offset, null when there is none.
     */
    public ChunkData selectDownloadChunk(int datasetId, DownloadDatasetType type, int offset) {
        // Returns the first chunk starting at or after the offset, not the one containing it. With
        // chunks at 0 and 512, offset 100 returns the one at 512.
        return getQueryRunner().fetchFirst(CHUNK_MAPPER,
            "SELECT id, offset, data FROM download WHERE datasetId = ? AND type = ? AND offset >= ? "
                + "ORDER BY offset LIMIT 1",
            datasetId, type.name(), offset);
    }

    public List<ChunkData> selectDownloadDataChunks(int datasetId, int fromOffset, int numberOfChunks) {
        return selectChunks(datasetId, DownloadDatasetType.DATA, fromOffset, numberOfChunks);
    }

    public List<ChunkData> selectDownloadEventChunks(int datasetId, int fromOffset, int numberOfChunks) {
        return selectChunks(datasetId, DownloadDatasetType.EVENTS, fromOffset, numberOfChunks);
    }

    private List<ChunkData> selectChunks(int datasetId, DownloadDatasetType type, int fromOffset, int numberOfChunks) {
        // There is no schedule filter, so chunks of every schedule come merged by offset, at most
        // numberOfChunks of them.
        return getQueryRunner().fetch(CHUNK_MAPPER,
            "SELECT id, offset, data FROM download WHERE datasetId = ? AND type = ? AND offset >= ? "
                + "ORDER BY offset LIMIT ?",
            datasetId, type.name(), fromOffset, numberOfChunks);
    }

    /**
     * The chunks of the schedule and type whose offsets lie in [offset, offset + maxOffset), in
     * offset order, labelled with their dataset and schedule.
     */
    public List<TypedDataChunk> selectDownloadChunks(int datasetId, int scheduleId, DownloadDatasetType type,
            int offset, int maxOffset) {
        // The type is taken from the argument, since the query only returns rows of that type.
        final RowMapper<TypedDataChunk> mapper = rs -> new TypedDataChunk(rs.getString("datasetLabel"),
            rs.getString("scheduleLabel"), rs.getInt("id"), rs.getInt("offset"), rs.getBytes("data"), type);
        // maxOffset is the width of the window: offset 1024 with maxOffset 4096 covers [1024,
        // 5120).
        return getQueryRunner().fetch(mapper,
            "SELECT d.id AS id, d.offset AS offset, d.data AS data, ds.label AS datasetLabel, s.label AS scheduleLabel "
                + "FROM download d LEFT JOIN dataset ds ON d.datasetId = ds.id LEFT JOIN schedule s ON d.scheduleId = s.id "
                + "WHERE d.datasetId = ? AND d.scheduleId = ? AND d.type = ? AND d.offset >= ? AND d.offset < ? "
                + "ORDER BY d.offset",
            datasetId, scheduleId, type.name(), offset, offset + maxOffset);
    }

    /**
     * The bytes of the schedule's data chunks in offset order.
     */
    public List<byte[]> getChunkDataForSchedule(int datasetId, int scheduleId) {
        final RowMapper<byte[]> mapper = rs -> rs.getBytes("data");
        return getQueryRunner().fetch(mapper,
            "SELECT data FROM download WHERE datasetId = ? AND scheduleId = ? AND type = ? ORDER BY offset",
            datasetId, scheduleId, DownloadDatasetType.DATA.name());
    }

    /**
     * The first bytes of the first legacy data chunk, or of the first legacy header chunk for
     * EasyParse files. The buffer always has the asked length; bytes the chunk lacks stay zero.
     *
     * @throws SQLException when the dataset has no such chunk or the query fails
     */
    public byte[] getFirstChunkBytes(int bytes, int datasetId, boolean easyParse) throws SQLException {
        // EasyParse files read the first header block instead of a data block.
        final List<DownloadDatasetType> types =
            easyParse ? List.of(DownloadDatasetType.CALBIN00_HEADER) : LEGACY_DATA_TYPES;
        final String sql = String.format(
            "SELECT data FROM download WHERE datasetId = ? AND type IN (%s) ORDER BY id LIMIT 1", typeList(types));
        final byte[] buffer = new byte[bytes];
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, datasetId);
            // Parameter 1 is the dataset id, so the type names start at index 2.
            for (int i = 0; i < types.size(); i++) {
                statement.setString(i + 2, types.get(i).name());
            }
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("No download chunk for dataset " + datasetId);
                }
                final byte[] data = rs.getBytes("data");
                if (data != null) {
                    // A longer chunk is cut to the asked length. With bytes 64 and a 40-byte
                    // chunk, the last 24 bytes stay zero.
                    System.arraycopy(data, 0, buffer, 0, Math.min(bytes, data.length));
                }
            }
        }
        return buffer;
    }

    public List<ChunkData> selectCalibrationChunks(int datasetId) {
        return selectChunksOfType(datasetId, DownloadDatasetType.CALIBRATION);
    }

    public List<ChunkData> selectSensorChunks(int datasetId) {
        return selectChunksOfType(datasetId, DownloadDatasetType.SENSOR);
    }

    private List<ChunkData> selectChunksOfType(int datasetId, DownloadDatasetType type) {
        return getQueryRunner().fetch(CHUNK_MAPPER,
            "SELECT id, offset, data FROM download WHERE datasetId = ? AND type = ? ORDER BY id", datasetId, type.name());
    }

    /**
     * The first meta chunk of the dataset, null when there is none.
     */
    public ChunkData selectDownloadHeader(int datasetId) {
        return getQueryRunner().fetchFirst(CHUNK_MAPPER,
            "SELECT id, offset, data FROM download WHERE datasetId = ? AND type = ? ORDER BY id LIMIT 1",
            datasetId, DownloadDatasetType.META.name());
    }

    // Chunk ids, in stream order. A schedule id of -1 stands for the chunks without schedule.

    public List<Integer> selectDataChunkIds(int datasetId, int scheduleId) {
        return selectChunkIds(datasetId, scheduleId, DownloadDatasetType.DATA);
    }

    public List<Integer> selectEventChunkIds(int datasetId, int scheduleId) {
        return selectChunkIds(datasetId, scheduleId, DownloadDatasetType.EVENTS);
    }

    public List<Integer> selectMetaChunkIds(int datasetId, int scheduleId) {
        return selectChunkIds(datasetId, scheduleId, DownloadDatasetType.META);
    }

    private List<Integer> selectChunkIds(int datasetId, int scheduleId, DownloadDatasetType type) {
        // -1 is turned into IS NULL because "= NULL" never matches in SQL.
        if (scheduleId == -1) {
            return getQueryRunner().fetch(RowMapper.INTEGER_CONVERTER,
                "SELECT id FROM download WHERE datasetId = ? AND scheduleId IS NULL AND type = ? ORDER BY offset",
                datasetId, type.name());
        }
        return getQueryRunner().fetch(RowMapper.INTEGER_CONVERTER,
            "SELECT id FROM download WHERE datasetId = ? AND scheduleId = ? AND type = ? ORDER BY offset",
            datasetId, scheduleId, type.name());
    }

    public List<Integer> selectDataScheduleIds(int datasetId) {
        return selectScheduleIds(datasetId, DownloadDatasetType.DATA);
    }

    public List<Integer> selectEventScheduleIds(int datasetId) {
        return selectScheduleIds(datasetId, DownloadDatasetType.EVENTS);
    }

    private List<Integer> selectScheduleIds(int datasetId, DownloadDatasetType type) {
        return getQueryRunner().fetch(RowMapper.INTEGER_CONVERTER,
            "SELECT DISTINCT scheduleId FROM download WHERE datasetId = ? AND type = ? AND scheduleId IS NOT NULL "
                + "ORDER BY scheduleId",
            datasetId, type.name());
    }

    // Parts: the data chunks by id

    public List<Integer> selectPartNumbers(int datasetId) {
        // This uses the same filter and order as selectPartLengths, so the two lists line up by
        // index.
        return getQueryRunner().fetch(RowMapper.INTEGER_CONVERTER,
            String.format("SELECT id FROM download WHERE datasetId = ? AND type IN (%s) ORDER BY id",
                typeList(DATA_TYPES)),
            params(datasetId, DATA_TYPES));
    }

    public List<Integer> selectPartLengths(int datasetId) {
        return getQueryRunner().fetch(RowMapper.INTEGER_CONVERTER,
            String.format("SELECT LENGTH(data) FROM download WHERE datasetId = ? AND type IN (%s) ORDER BY id",
                typeList(DATA_TYPES)),
            params(datasetId, DATA_TYPES));
    }

    public int selectPartLength(int datasetId, int partNumber) {
        // Any chunk type with this id matches.
        return getQueryRunner().fetchScalar("SELECT LENGTH(data) FROM download WHERE datasetId = ? AND id = ?",
            datasetId, partNumber);
    }

    // Legacy (pre-Gen4) chunks

    public List<Integer> selectLegacyDownloadChunkIds(int datasetId) {
        return getQueryRunner().fetch(RowMapper.INTEGER_CONVERTER,
            String.format("SELECT id FROM download WHERE datasetId = ? AND type IN (%s) ORDER BY id",
                typeList(LEGACY_DATA_TYPES)),
            params(datasetId, LEGACY_DATA_TYPES));
    }

    /** All legacy data blocks of the file joined into one chunk. */
    public ChunkData selectLegacyDownloadData() {
        return selectJoined(LEGACY_DATA_TYPES);
    }

    /** All legacy event blocks of the file joined into one chunk. */
    public ChunkData selectLegacyDownloadEvents() {
        return selectJoined(List.of(DownloadDatasetType.CALBIN00_EVENT));
    }

    /** All legacy header blocks of the file joined into one chunk. */
    public ChunkData selectLegacyDownloadHeader() {
        return selectJoined(List.of(DownloadDatasetType.CALBIN00_HEADER));
    }

    /**
     * Joins the bytes of every chunk of the types in id order; the result has index 0, offset 0 and
     * holds no bytes when there is no such chunk.
     */
    private ChunkData selectJoined(List<DownloadDatasetType> types) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final RowMapper<byte[]> mapper = rs -> rs.getBytes("data");
        for (byte[] data : getQueryRunner().fetch(mapper,
            String.format("SELECT data FROM download WHERE type IN (%s) ORDER BY id", typeList(types)), types.stream().map(Enum::name).toArray())) {
            if (data != null) {
                bytes.writeBytes(data);
            }
        }
        return new ChunkData(0, 0, bytes.toByteArray());
    }

    /**
     * One placeholder a type for an IN clause; the names are bound as parameters (params).
     */
    private static String typeList(List<DownloadDatasetType> types) {
        // Three types give "?, ?, ?". Every caller passes a non-empty list, so the IN clause is
        // never empty.
        return types.stream().map(t -> "?").collect(Collectors.joining(", "));
    }

    /** The dataset id followed by the type names, for a query made with typeList. */
    private static Object[] params(int datasetId, List<DownloadDatasetType> types) {
        return Stream.concat(Stream.of(datasetId), types.stream().map(Enum::name)).toArray();
    }
}
