-- MariaDB database "tcal": the TCal jobs' baths, thermometers, readings and calibrations
-- (data/tcal/DatabaseWriter, data/logger2/tcal/L2DatabaseWriter). The first column of logger is its id.
CREATE TABLE baths (bathID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), serialNumber VARCHAR(64), ip VARCHAR(64), port INT, active BOOLEAN);
CREATE TABLE sprts (sprtID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), serialNumber VARCHAR(64), ip VARCHAR(64), port INT, channel INT, active BOOLEAN);
CREATE TABLE jobs (id INT AUTO_INCREMENT PRIMARY KEY, bathId INT, thermometerId INT, timeSubmitted DATETIME(3), timeCancelled DATETIME(3), active BOOLEAN);
CREATE TABLE temperatures (time DATETIME(3), bathID INT, sprtID INT, setPoint DOUBLE, sprtTemperature DOUBLE, bathTemperature DOUBLE);
CREATE TABLE referenceTemperature (time BIGINT, bathID INT, sprtID INT, setPoint DOUBLE, sprtTemperature DOUBLE, bathTemperature DOUBLE);
CREATE TABLE calibrations (episodeID INT, loggerID INT, channelID INT, date DATETIME(3), coefficient1 DOUBLE, coefficient2 DOUBLE, coefficient3 DOUBLE, coefficient4 DOUBLE);
CREATE TABLE logger (loggerID INT AUTO_INCREMENT PRIMARY KEY, serialNumber INT, name VARCHAR(64), firmware VARCHAR(32));
CREATE TABLE channel (loggerID INT, channelIndex INT, channelType VARCHAR(32));
CREATE TABLE loggerReadings (time DATETIME(3), loggerID INT, channelID INT, sensorReading DOUBLE);
CREATE TABLE immersion (immersionID INT AUTO_INCREMENT PRIMARY KEY, loggerID INT, channelIndex INT, bathID INT, sprtID INT, startTime DATETIME(3), endTime DATETIME(3));
CREATE TABLE marker (markerID INT AUTO_INCREMENT PRIMARY KEY, immersionID INT, start DATETIME(3), duration BIGINT, sprtAverage DOUBLE, sprtRMS DOUBLE, loggerAverage DOUBLE, loggerRMS DOUBLE);
CREATE TABLE calibration (calibrationID INT AUTO_INCREMENT PRIMARY KEY, m1 INT, m2 INT, m3 INT, m4 INT, m5 INT, m6 INT, m7 INT, m8 INT, m9 INT, m10 INT, m11 INT, m12 INT, c1 DOUBLE, c2 DOUBLE, c3 DOUBLE, c4 DOUBLE, timeStamp DATETIME(3));
