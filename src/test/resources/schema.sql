CREATE TABLE sys_user (id BIGINT PRIMARY KEY, create_time TIMESTAMP, create_id BIGINT, update_time TIMESTAMP, update_id BIGINT, remark VARCHAR,
    state INT, version INT, del_flag INT DEFAULT 0, name VARCHAR, age INT, dept_id BIGINT);
CREATE TABLE sys_dept (id BIGINT PRIMARY KEY, name VARCHAR);
INSERT INTO sys_dept VALUES (1, 'Sales'), (2, 'Research');
