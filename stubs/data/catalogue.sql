-- Newer catalogue served by the stub update server: sqlite3 stubs/data/catalogue.db < stubs/data/catalogue.sql
-- Column order is fixed: DataBaseHelper reads the rows by position.
CREATE TABLE products (barcode TEXT, product_code TEXT, it_description_1 TEXT, it_description_2 TEXT, it_description_3 TEXT,
  en_description_1 TEXT, en_description_2 TEXT, en_description_3 TEXT, de_description_1 TEXT, de_description_2 TEXT,
  de_description_3 TEXT, unit_pack INTEGER, pz_multi TEXT NOT NULL, tag TEXT);
CREATE TABLE packages (product_code TEXT, code TEXT, qta TEXT);
CREATE TABLE price_list (product_code TEXT, number TEXT, currency TEXT, price TEXT);
CREATE TABLE areas (product_code TEXT, area TEXT);
CREATE TABLE users (code TEXT, login TEXT, psw TEXT, type TEXT, price_list_number TEXT, language TEXT, name TEXT, aree TEXT);

INSERT INTO products VALUES ('8001234567890', 'TC100', 'Tazza da tè', 'Porcellana bianca', '', 'Tea cup', 'White porcelain', '', 'Teetasse', 'Weißes Porzellan', '', 0, '0', 'tazza cup tasse');
INSERT INTO products VALUES ('8001234567891', 'TP200', 'Teiera', 'Acciaio inox', '1 litro', 'Tea pot', 'Stainless steel', '1 litre', 'Teekanne', 'Edelstahl', '1 Liter', 0, '0', 'teiera pot kanne');
INSERT INTO products VALUES ('8001234567892', 'CS300', 'Cucchiaino da tè', 'Acciaio', '', 'Tea spoon', 'Steel', '', 'Teelöffel', 'Stahl', '', 6, '1', 'cucchiaino spoon loeffel');
INSERT INTO products VALUES ('8001234567893', 'FK400', 'Forchetta da tè', 'Argento', '', 'Tea fork', 'Silver', '', 'Teegabel', 'Silber', '', 0, '0', 'forchetta fork gabel');
INSERT INTO products VALUES ('8001234567894', 'TT500', 'Vassoio da tè', 'Legno', '', 'Tea tray', 'Wood', '', 'Teetablett', 'Holz', '', 0, '0', 'vassoio tray tablett');

INSERT INTO packages VALUES ('TC100', 'CT6|8001234567890', '6');
INSERT INTO packages VALUES ('CS300', 'CT12|8001234567892', '12');
INSERT INTO packages VALUES ('TP200', 'BX2|0000000012345', '2');
INSERT INTO packages VALUES ('FK400', 'CT6|8001234567893', '6');
INSERT INTO packages VALUES ('TT500', 'CT4|8001234567894', '4');

INSERT INTO price_list VALUES ('TC100', '1', 'EUR', '4.50');
INSERT INTO price_list VALUES ('TP200', '1', 'EUR', '25.00');
INSERT INTO price_list VALUES ('CS300', '1', 'EUR', '1.20');
INSERT INTO price_list VALUES ('TC100', '2', 'USD', '5.00');
INSERT INTO price_list VALUES ('FK400', '2', 'USD', '3.00');
INSERT INTO price_list VALUES ('TT500', '1', 'EUR', '12.00');

INSERT INTO areas VALUES ('TC100', 'A1');
INSERT INTO areas VALUES ('TP200', 'A1');
INSERT INTO areas VALUES ('CS300', 'A2');
INSERT INTO areas VALUES ('FK400', 'B9');
INSERT INTO areas VALUES ('TT500', 'A1');

INSERT INTO users VALUES ('C001', 'DEMO', 'DEMO', 'AG', '1', 'IT', 'Demo Agent', '''A1'',''A2''');
INSERT INTO users VALUES ('C002', 'ROSSI', 'ROSSI123', 'CL', '2', 'EN', 'Mario Rossi', '''A1'',''B9''');

PRAGMA user_version = 2;
