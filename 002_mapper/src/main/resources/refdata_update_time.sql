-- When each reference table last changed. The SQL mappers with an update interval reload
-- <schema>.<table> (ImsiMapper: apply <table>_diff_queue) once its row here is newer than their
-- last load. table_name holds '<schema>.<table>'. Create it in the mappers' schema, e.g.
--   PGOPTIONS='-c search_path=<schema>' psql -f refdata_update_time.sql
CREATE TABLE IF NOT EXISTS refdata_update_time (
    table_name       VARCHAR(255) PRIMARY KEY,
    update_timestamp TIMESTAMP NOT NULL
);
