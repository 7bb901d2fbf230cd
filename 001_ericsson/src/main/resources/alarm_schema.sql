-- Tables of com.ericsson.bigdata.common.alarm.AlarmHandler, columns in the order send() writes them.
-- ALARM_HISTORY gets one row per alarm; ALARM_STATE keeps the latest row per (TYPE, SUBTYPE, HOST, SOURCE).
-- TIME is seconds since the epoch with a fraction; STATUS is 0 = ok, 1 = warning, 2 = error.
CREATE TABLE ALARM_HISTORY (
   TIME    DOUBLE PRECISION,
   TYPE    TEXT,
   SUBTYPE TEXT,
   HOST    TEXT,
   SOURCE  TEXT,
   STATUS  INTEGER,
   MSG     TEXT
);

CREATE TABLE ALARM_STATE (
   TIME    DOUBLE PRECISION,
   TYPE    TEXT,
   SUBTYPE TEXT,
   HOST    TEXT,
   SOURCE  TEXT,
   STATUS  INTEGER,
   MSG     TEXT
);
