-- schema and seed data of the shipped H2 database; run on every connection (INIT), so it only
-- creates what is missing and seeds empty tables
CREATE TABLE IF NOT EXISTS users (userid VARCHAR(20) PRIMARY KEY, username VARCHAR(50), password VARCHAR(64));
INSERT INTO users SELECT * FROM (VALUES ('admin', 'ADMIN', 'E10ADC3949BA59ABBE56E057F20F883E'))
  WHERE NOT EXISTS (SELECT 1 FROM users);
CREATE TABLE IF NOT EXISTS patient (id VARCHAR(20) PRIMARY KEY, name VARCHAR(50), sex VARCHAR(10), mobile VARCHAR(20), visit_date DATE);
INSERT INTO patient SELECT * FROM (VALUES ('P001', 'Zhang San', 'M', '13800000001', DATE '2026-12-01'),
  ('P002', 'Li Si', 'F', '13800000002', DATE '2026-12-05'), ('P003', 'Wang Wu', 'M', '13800000003', DATE '2026-12-10'))
  WHERE NOT EXISTS (SELECT 1 FROM patient);
CREATE TABLE IF NOT EXISTS sms_contact (grp VARCHAR(10), mobile VARCHAR(20), content VARCHAR(200));
INSERT INTO sms_contact SELECT * FROM (VALUES ('A', '13800000001', 'visit tomorrow 9:00'),
  ('A', '13800000002', 'visit tomorrow 10:00'), ('B', '13800000003', 'report ready'), ('B', '', 'report ready'))
  WHERE NOT EXISTS (SELECT 1 FROM sms_contact);
CREATE TABLE IF NOT EXISTS sms_message (grp VARCHAR(10), content VARCHAR(200));
INSERT INTO sms_message SELECT * FROM (VALUES ('A', 'clinic closed on Friday'), ('B', 'clinic closed on Friday'))
  WHERE NOT EXISTS (SELECT 1 FROM sms_message);
CREATE TABLE IF NOT EXISTS upload_file (grp VARCHAR(10), filename VARCHAR(100));
INSERT INTO upload_file SELECT * FROM (VALUES ('A', 'sample1.txt'), ('A', 'sample2.txt'))
  WHERE NOT EXISTS (SELECT 1 FROM upload_file);
CREATE TABLE IF NOT EXISTS import_row (code VARCHAR(20), name VARCHAR(50), amount VARCHAR(20));
CREATE TABLE IF NOT EXISTS pacs_study (patient_id VARCHAR(20), folder VARCHAR(50), series VARCHAR(50));
INSERT INTO pacs_study SELECT * FROM (VALUES ('P001', 'P001', 'S1'))
  WHERE NOT EXISTS (SELECT 1 FROM pacs_study);
CREATE TABLE IF NOT EXISTS sys_category (category VARCHAR(20) PRIMARY KEY, name VARCHAR(50));
INSERT INTO sys_category SELECT * FROM (VALUES ('01', 'Internal'), ('02', 'Surgery'), ('0200', 'Orthopedics'), ('0201', 'Urology'))
  WHERE NOT EXISTS (SELECT 1 FROM sys_category);
CREATE TABLE IF NOT EXISTS dic_sex (id INT PRIMARY KEY, name VARCHAR(20));
INSERT INTO dic_sex SELECT * FROM (VALUES (1, 'Male'), (2, 'Female'))
  WHERE NOT EXISTS (SELECT 1 FROM dic_sex);
CREATE TABLE IF NOT EXISTS pageCount (PageCount INT);
INSERT INTO pageCount SELECT * FROM (VALUES (0)) WHERE NOT EXISTS (SELECT 1 FROM pageCount);
