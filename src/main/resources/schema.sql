-- Tables the application reads and writes, with only the columns its code uses. Every statement
-- creates or adds only what is missing, so this runs at each start.
CREATE TABLE IF NOT EXISTS AaaUser (USER_ID BIGINT AUTO_INCREMENT PRIMARY KEY, FIRST_NAME VARCHAR(100), LOGIN_NAME VARCHAR(100) UNIQUE, API_KEY VARCHAR(100) UNIQUE);
CREATE TABLE IF NOT EXISTS AaaRole (ROLE_ID BIGINT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(100) UNIQUE NOT NULL);
CREATE TABLE IF NOT EXISTS AaaUserRole (USER_ID BIGINT REFERENCES AaaUser(USER_ID), ROLE_ID BIGINT REFERENCES AaaRole(ROLE_ID), PRIMARY KEY (USER_ID, ROLE_ID));
CREATE TABLE IF NOT EXISTS HelpDeskDetails (ID BIGINT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(250) NOT NULL);

-- Sign-in users (stubs/realm.properties holds their passwords) and their roles.
MERGE INTO AaaRole (NAME) KEY (NAME) VALUES ('SDAdmin'), ('OrgAdmin');
MERGE INTO AaaUser (FIRST_NAME, LOGIN_NAME, API_KEY) KEY (LOGIN_NAME) VALUES ('Administrator', 'administrator', 'admin-api-key'), ('Org Admin', 'orgadmin', NULL), ('Technician', 'technician', NULL);
MERGE INTO AaaUserRole (USER_ID, ROLE_ID) KEY (USER_ID, ROLE_ID) SELECT u.USER_ID, r.ROLE_ID FROM AaaUser u, AaaRole r
  WHERE u.LOGIN_NAME = 'administrator' AND r.NAME = 'SDAdmin' OR u.LOGIN_NAME = 'orgadmin' AND r.NAME = 'OrgAdmin';
