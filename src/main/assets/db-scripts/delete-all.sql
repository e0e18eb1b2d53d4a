DROP TABLE IF EXISTS music_bookmark;
DROP TABLE IF EXISTS music_play;
DROP TABLE IF EXISTS music_file;
DROP TABLE IF EXISTS music_directory;
DROP TABLE IF EXISTS music_session;