-- PostgreSQL database "xcal": devices and their channels, calibration jobs and reference readings (db/pg/XcalDbManager).
CREATE TABLE device (id serial PRIMARY KEY, name text);
CREATE TABLE device_channel (id serial PRIMARY KEY, device_id integer, name text);
CREATE TABLE job (id serial PRIMARY KEY, controller_device_id integer, description text, created_by text, started_at timestamptz,
  completed_at timestamptz, status text, job_type text);
CREATE TABLE reading_reference (time timestamptz, channel_id integer, job_id integer, value double precision);
