-- MariaDB database "pcal": the PCal reference (Mensor) sources, their regions and readings
-- (data/pcal/MensorDatabaseManager, and MensorSQLiteConnection makes the same tables in SQLite). Times in milliseconds.
CREATE TABLE calsources (sourceID INT PRIMARY KEY, name VARCHAR(64), model VARCHAR(64), isReferenceBarometer BOOLEAN DEFAULT 0);
CREATE TABLE calregions (sourceID INT, type VARCHAR(16), tstamp1 BIGINT, tstamp2 BIGINT);
CREATE TABLE caldata (timestamp BIGINT, sourceID INT, reading DOUBLE);
