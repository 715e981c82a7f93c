-- MariaDB database "translations": message keys of each plugin and page with one column a language
-- (data/database/TranslationDatabaseWriter, data/TranslationSite).
CREATE TABLE plugin (pluginId INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE page (pageId INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE translation (pluginId INT, pageId INT, keyValue VARCHAR(255), translation_en TEXT, translation_fr TEXT, translation_es TEXT,
  translation_zh TEXT, translation_pl TEXT, translation_ko TEXT, translation_de TEXT, translation_ru TEXT, translation_ja TEXT)
  DEFAULT CHARSET = utf8mb4;
