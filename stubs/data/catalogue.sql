-- Newer catalogue served by the stub update server: the app's catalogue plus these rows.
-- cat src/main/assets/sambonet.sql stubs/data/catalogue.sql | sqlite3 stubs/data/catalogue.db
INSERT INTO products VALUES ('8001234567894', 'TT500', 'Vassoio da tè', 'Legno', '', 'Tea tray', 'Wood', '', 'Teetablett', 'Holz', '', 0, '0', 'vassoio tray tablett');
INSERT INTO packages VALUES ('TT500', 'CT4|8001234567894', '4');
INSERT INTO price_list VALUES ('TT500', '1', 'EUR', '12.00');
INSERT INTO areas VALUES ('TT500', 'A1');

PRAGMA user_version = 2;
