-- Tables of the server, created where missing at every start, with the seed rows a new install needs.

CREATE TABLE IF NOT EXISTS GlobalConfig (
    GLOBALCONFIGID BIGINT PRIMARY KEY,
    CATEGORY VARCHAR(250) NOT NULL,
    PARAMETER VARCHAR(250) NOT NULL,
    PARAMVALUE VARCHAR(4000),
    DESCRIPTION VARCHAR(1000),
    HELPDESKID BIGINT
);
