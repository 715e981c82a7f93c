-- PostgreSQL database "calibration": the KW tank's readings and sources (db/pg/PgDbManager) and the
-- TCal jobs' copies of baths, thermometers and jobs with their reference temperatures (db/pg/TcalPgDbManager).
CREATE TABLE kw_reading (time timestamptz, source_id integer, reference_pressure double precision, pressure_1 double precision,
  pressure_2 double precision, pressure_3 double precision, pressure_4 double precision, pressure_5 double precision);
CREATE TABLE kw_source (id integer PRIMARY KEY, serial text, pressure_rating integer, temperature_channel integer, pressure_channel integer);
CREATE TABLE kw_source_state (source_id integer, tank_position integer, active_start timestamptz, decommissioned timestamptz);
CREATE TABLE kw_running_state (time timestamptz, state integer);
CREATE TABLE bath (id integer PRIMARY KEY, name text, serialnumber text, ip text, port integer, active boolean);
CREATE TABLE sprt (id integer PRIMARY KEY, name text, serialnumber text, ip text, port integer, channel integer, active boolean);
CREATE TABLE jobConfiguration (id integer PRIMARY KEY, description text, bathid integer, sprtid integer, timesubmitted timestamptz,
  timecancelled timestamptz, active boolean);
CREATE TABLE job (id serial PRIMARY KEY, description text, jobConfigurationId integer, timesubmitted timestamptz, timecancelled timestamptz,
  active boolean);
CREATE TABLE jobTemperature (time timestamptz, setpoint double precision, bathtemperature double precision, sprttemperature double precision,
  jobid integer);
