-- DoCal database (PostgreSQL): the optode calibrations that calibration/odo/PgDbManager reads for the
-- ODO calibration viewer, at the "ODOcal Postgres DB endpoint" of the settings, with the "docal" entry of
-- the credentials file. Load it into a database named docal: psql -d docal -f docal.sql

CREATE SCHEMA docal;

-- One row a calibration of an instrument (serial number) in a calibration job.
CREATE TABLE docal.instrumentcoefficients (
	id integer,
	job integer,
	instrument integer,
	serialnumber text,
	"time" timestamp,
	r2 double precision,
	rmse double precision,
	description text,
	"user" text,
	status text
);

-- The 24 coefficients (c0 to c23) of that calibration.
CREATE TABLE docal.calibrationinstrument (
	calibration integer,
	instrument integer,
	c0 double precision,
	c1 double precision,
	c2 double precision,
	c3 double precision,
	c4 double precision,
	c5 double precision,
	c6 double precision,
	c7 double precision,
	c8 double precision,
	c9 double precision,
	c10 double precision,
	c11 double precision,
	c12 double precision,
	c13 double precision,
	c14 double precision,
	c15 double precision,
	c16 double precision,
	c17 double precision,
	c18 double precision,
	c19 double precision,
	c20 double precision,
	c21 double precision,
	c22 double precision,
	c23 double precision
);
