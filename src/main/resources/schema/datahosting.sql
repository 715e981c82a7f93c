-- MariaDB database "datahosting": reference instruments' readings (data/pcal/DatahostingCommunicator). Time in milliseconds.
CREATE TABLE sample (instrument_serial INT, time BIGINT, channel01 DOUBLE);
