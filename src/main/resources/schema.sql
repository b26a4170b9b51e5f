CREATE TABLE IF NOT EXISTS t_user (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    age INT,
    birthday DATE,
    login_time DATETIME
);
