CREATE DATABASE IF NOT EXISTS security_production;
CREATE TABLE IF NOT EXISTS security_production.security_addresses (
  client_id STRING,
  site_id STRING,
  real_source_address STRING,
  real_source_port STRING,
  source_translated_address STRING,
  source_translated_port STRING,
  destination_address STRING,
  destination_port STRING,
  fecha STRING,
  transport_protocol STRING
) PARTITIONED BY (day STRING) STORED AS PARQUET;
