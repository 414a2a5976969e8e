-- Schema of the temporary database the upgrade migration (SQLMigration) fills from the installed
-- database and then copies into the new one: flags, notes and audio notes keyed by volume and item.
CREATE TABLE content (id INTEGER PRIMARY KEY AUTOINCREMENT, volume_id INTEGER, item_num INTEGER, status INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0);
CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, content_id INTEGER, volume_id INTEGER, item_num INTEGER, note TEXT, created_at INTEGER, updated_at INTEGER);
CREATE TABLE audio_notes (id INTEGER PRIMARY KEY AUTOINCREMENT, content_id INTEGER, volume_id INTEGER, item_num INTEGER, audio BLOB, created_at INTEGER, duration INTEGER);
