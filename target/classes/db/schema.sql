-- Schema of the canteen database (MariaDB), made to fit the application's SQL.

CREATE TABLE tkategorie (
  Kategorie_Id INT NOT NULL PRIMARY KEY,
  KategorieTxt VARCHAR(100),
  velikostPorce INT,
  pocetDot INT NOT NULL DEFAULT 0
);

CREATE TABLE tvydejny (
  Vydejna_Id INT NOT NULL PRIMARY KEY,
  VydejnaTxt VARCHAR(100),
  Verejna TINYINT NOT NULL DEFAULT 1
);

-- One row per diner and validity period; Stravnik_Id is the diner.
CREATE TABLE tstravnici (
  Stravnici_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  Users_Id INT,
  EvCislo VARCHAR(50),
  OsCislo VARCHAR(50),
  StravnikJmeno VARCHAR(100),
  StravnikPrijmeni VARCHAR(100),
  StravnikGSM VARCHAR(50),
  `StravnikE-Mail` VARCHAR(100),
  -- the mailing queries read the address under this name
  StravnikEmail VARCHAR(100) AS (`StravnikE-Mail`) VIRTUAL,
  Jazyk VARCHAR(10) NOT NULL DEFAULT 'cs',
  Kategorie_Id INT,
  Vydejna_Id INT,
  PlatnostOd DATE NOT NULL,
  PlatnostDo DATE,
  SpecialniPravidlo INT NOT NULL DEFAULT 0,
  JednoJidlo TINYINT NOT NULL DEFAULT 0,
  KontrolovatKredit TINYINT NOT NULL DEFAULT 1,
  MaxKredit DOUBLE NOT NULL DEFAULT 0,
  Hromadny TINYINT NOT NULL DEFAULT 0,
  FixVydejna TINYINT NOT NULL DEFAULT 0,
  VlastChodu_Id INT,
  VariabilniSymbol VARCHAR(20),
  Cafeteria TINYINT NOT NULL DEFAULT 0,
  KEY (Stravnik_Id),
  KEY (EvCislo)
);

-- One row per diner.
CREATE TABLE tstravnicistat (
  Stravnik_Id INT NOT NULL PRIMARY KEY,
  Heslo VARCHAR(100),
  Admin TINYINT(1) NOT NULL DEFAULT 0,
  kreditSend DOUBLE,
  lastKredit DATETIME,
  Inkaso TINYINT(1) NOT NULL DEFAULT 0,
  InkasoMin DECIMAL(10,2) NOT NULL DEFAULT 0,
  InkasoMax DECIMAL(10,2) NOT NULL DEFAULT 0
);

CREATE TABLE tzakvyd (
  Stravnik_Id INT NOT NULL,
  Vydejna_Id INT NOT NULL,
  PRIMARY KEY (Stravnik_Id, Vydejna_Id)
);

CREATE TABLE ttypychodu (
  TypChodu_Id INT NOT NULL PRIMARY KEY,
  TypChoduTxt VARCHAR(100)
);

CREATE TABLE tchody (
  Chod_Id INT NOT NULL PRIMARY KEY,
  ChodTxt VARCHAR(100),
  TypChodu INT NOT NULL,
  SymbolTerminalu VARCHAR(5),
  ZobrazitChod TINYINT NOT NULL DEFAULT 1,
  PrioritaC12 INT NOT NULL DEFAULT 0,
  poradiChodu INT NOT NULL DEFAULT 0
);

CREATE TABLE tchody_lang (
  id_chod INT NOT NULL,
  language VARCHAR(10) NOT NULL,
  text VARCHAR(100),
  PRIMARY KEY (id_chod, language)
);

CREATE TABLE tzasji (
  Stravnik_Id INT NOT NULL,
  Chod_Id INT NOT NULL,
  PRIMARY KEY (Stravnik_Id, Chod_Id)
);

CREATE TABLE tcenik (
  Cenik_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Chod_Id INT NOT NULL,
  Kategorie_Id INT NOT NULL,
  Cena1VcetneDPH DOUBLE NOT NULL DEFAULT 0,
  Cena2VcetneDPH DOUBLE NOT NULL DEFAULT 0,
  DotChod TINYINT(1) NOT NULL DEFAULT 0,
  PocetKusuDo INT NOT NULL DEFAULT 0,
  PocetKusu INT NOT NULL DEFAULT 1,
  PlatnostCenyOd DATE NOT NULL,
  PlatnostCenyDo DATE
);

-- Order and cancel limits of a course (variant) at a serving point (id_misto).
CREATE TABLE rtr_sablony (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  variant INT NOT NULL,
  id_misto INT NOT NULL,
  id_kategorie INT,
  dayOfWeek INT,
  platiOd DATE NOT NULL,
  platiDo DATE,
  Priority INT NOT NULL DEFAULT 0,
  maxKusu INT NOT NULL DEFAULT 1,
  objednatdo TIME,
  zrusitdo TIME,
  daysObjednat INT NOT NULL DEFAULT 0,
  daysZrusit INT NOT NULL DEFAULT 0,
  absoluteLimitObjednat INT NOT NULL DEFAULT 0,
  absoluteLimitZrusit INT NOT NULL DEFAULT 0,
  objednatdodisplay TIME,
  zrusitdodisplay TIME,
  vydejoddisplay TIME,
  vydejdodisplay TIME,
  burzaod TIME,
  burzado TIME,
  vydejDo TIME,
  hromadne INT NOT NULL DEFAULT 0
);

CREATE TABLE recepty (
  id INT NOT NULL,
  datum DATE NOT NULL,
  nazev VARCHAR(200),
  PRIMARY KEY (id, datum)
);

-- A course (cid) on the menu of a day at a serving point (id_misto).
CREATE TABLE jidlo (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  datum DATE NOT NULL,
  id_misto INT NOT NULL,
  schvaleno TINYINT NOT NULL DEFAULT 0,
  str VARCHAR(500),
  jidel_max INT NOT NULL DEFAULT 0,
  r0 INT, r1 INT, r2 INT, r3 INT, r4 INT, r5 INT, r6 INT, r7 INT
);

CREATE TABLE jidlo_lang (
  id_jidlo BIGINT NOT NULL,
  language VARCHAR(10) NOT NULL,
  text VARCHAR(500),
  PRIMARY KEY (id_jidlo, language)
);

CREATE TABLE tzdrojeobj (
  ZdrojObj_Id INT NOT NULL PRIMARY KEY,
  ZdrojObjTxt VARCHAR(100)
);

CREATE TABLE tzdrojeobj_lang (
  id_zdrojobj INT NOT NULL,
  language VARCHAR(10) NOT NULL,
  text VARCHAR(100),
  PRIMARY KEY (id_zdrojobj, language)
);

CREATE TABLE tobjednavky (
  Objednavka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  Jidelna_Id INT NOT NULL DEFAULT 0,
  Vydejna_Id INT NOT NULL,
  Datum DATE NOT NULL,
  Chod_Id INT NOT NULL,
  Kusu INT NOT NULL DEFAULT 0,
  KusuC1 INT NOT NULL DEFAULT 0,
  KusuC2 INT NOT NULL DEFAULT 0,
  VydanoKusu INT NOT NULL DEFAULT 0,
  CasObj TIME,
  DatumObj DATE,
  ZdrojObj_Id INT NOT NULL DEFAULT 3,
  Platne INT NOT NULL DEFAULT 1,
  VlastChodu_Id INT,
  Burza TINYINT NOT NULL DEFAULT 0,
  BurzaDatumCas DATETIME,
  rating INT,
  UNIQUE KEY objednavka_den (Stravnik_Id, Vydejna_Id, Datum, Chod_Id)
);

CREATE TABLE tdruhplatby (
  DruhPlatby_Id INT NOT NULL PRIMARY KEY,
  DruhPlatbyTxt VARCHAR(100),
  DruhPlatbyKonto INT NOT NULL DEFAULT 1
);

CREATE TABLE tdruhplatby_lang (
  id_druhplatby INT NOT NULL,
  language VARCHAR(10) NOT NULL,
  text VARCHAR(100),
  PRIMARY KEY (id_druhplatby, language)
);

CREATE TABLE tzpusobplatby (
  ZpusobPlatby_Id INT NOT NULL PRIMARY KEY,
  ZpusobPlatbyTxt VARCHAR(100)
);

CREATE TABLE tzpusobplatby_lang (
  id_zpusobplatby INT NOT NULL,
  language VARCHAR(10) NOT NULL,
  text VARCHAR(100),
  PRIMARY KEY (id_zpusobplatby, language)
);

CREATE TABLE tuctenky (
  Uctenka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Datum DATETIME
);

CREATE TABLE sklad (
  id INT NOT NULL PRIMARY KEY,
  nazev VARCHAR(100)
);

CREATE TABLE poh (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_uctenka INT,
  id_zbozi INT,
  id_objednavka INT,
  mnozstvi INT,
  prodcelkdph DOUBLE
);

CREATE TABLE tplatby (
  Platba_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  DruhPlatby_Id INT NOT NULL,
  ZpusobPlatby_Id INT NOT NULL DEFAULT 1,
  Castka DOUBLE NOT NULL,
  DatumPlatby DATE NOT NULL,
  Uctenka_Id INT,
  Vlastnik_Id INT,
  Popis VARCHAR(200),
  CasVytvoreni BIGINT,
  KEY (Stravnik_Id)
);

CREATE TABLE tuzaverka (
  Stravnik_Id INT NOT NULL,
  DatumUzaverky DATE NOT NULL,
  ZustatekKontaUz DOUBLE NOT NULL,
  PRIMARY KEY (Stravnik_Id, DatumUzaverky)
);

-- Closed periods (yyyy-MM) of a diner (oscis).
CREATE TABLE pavzust (
  oscis INT NOT NULL,
  obdobi VARCHAR(7) NOT NULL,
  zustatek DOUBLE NOT NULL DEFAULT 0,
  jine DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (oscis, obdobi)
);

CREATE TABLE pavpoctyobj (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  oscis INT NOT NULL,
  obdobi VARCHAR(7) NOT NULL,
  O INT NOT NULL DEFAULT 0,
  S INT NOT NULL DEFAULT 0,
  V INT NOT NULL DEFAULT 0,
  DS INT NOT NULL DEFAULT 0,
  SV INT NOT NULL DEFAULT 0,
  dto DATE, dts DATE, dtv DATE, dtds DATE, dtsv DATE,
  UNIQUE KEY (oscis, obdobi)
);

CREATE TABLE verze (
  iCanteen VARCHAR(10)
);
INSERT INTO verze (iCanteen) VALUES (NULL);

CREATE TABLE dodavatel (
  provozovna INT NOT NULL,
  nazev VARCHAR(100), ulice VARCHAR(100), obec VARCHAR(100), psc VARCHAR(10), ico VARCHAR(20), dico VARCHAR(20),
  nazev_banky VARCHAR(100), predcisli VARCHAR(10), cislo_uctu VARCHAR(20), kod_banky VARCHAR(10),
  pracovnik VARCHAR(100), telefon VARCHAR(50), email VARCHAR(100)
);

CREATE TABLE alergeny (
  id INT NOT NULL PRIMARY KEY,
  cislo INT NOT NULL,
  pismeno VARCHAR(5),
  nazev VARCHAR(100) NOT NULL,
  popis VARCHAR(500) NOT NULL DEFAULT ''
);

CREATE TABLE alergeny_lang (
  id_alergen INT NOT NULL,
  language VARCHAR(10) NOT NULL,
  text VARCHAR(100),
  popis VARCHAR(500),
  PRIMARY KEY (id_alergen, language)
);

CREATE TABLE ic_useralergeny (
  stravnik_id INT NOT NULL,
  id_alergen INT NOT NULL,
  PRIMARY KEY (stravnik_id, id_alergen)
);

CREATE TABLE ic_userpreferences (
  stravnik_id INT NOT NULL,
  settingKey VARCHAR(50) NOT NULL,
  settingValue VARCHAR(200),
  PRIMARY KEY (stravnik_id, settingKey)
);

CREATE TABLE ic_sendmail_content (
  content_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  subject VARCHAR(200),
  content TEXT
);

CREATE TABLE ic_sendmail_request (
  request_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  stravnik_id INT NOT NULL,
  template_id INT NOT NULL,
  content_id INT,
  dateCreated DATETIME,
  dateRequestSend DATETIME,
  dateSent DATETIME,
  result INT NOT NULL DEFAULT 0
);

CREATE TABLE ic_passwordreset_request (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  stravnik_id INT NOT NULL,
  dateCreated DATETIME,
  validUntil DATETIME,
  token VARCHAR(64) NOT NULL,
  KEY (token)
);

CREATE TABLE ic_messages (
  message_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  subject VARCHAR(200),
  text TEXT,
  validFrom DATETIME NOT NULL,
  validTo DATETIME,
  blocking TINYINT(1) NOT NULL DEFAULT 0
);

CREATE TABLE ic_message_confirm (
  message_id INT NOT NULL,
  stravnik_id INT NOT NULL,
  dateConfirmed DATETIME,
  PRIMARY KEY (message_id, stravnik_id)
);

CREATE TABLE ic_audit (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  stravnik_id INT NOT NULL,
  type_id INT NOT NULL,
  text TEXT,
  created DATETIME
);

-- Cancelling blocked for a serving point and category; 0 stands for all of them.
CREATE TABLE ic_statusblock (
  vydejna_id INT NOT NULL,
  kategorie_id INT NOT NULL,
  blokovano TINYINT NOT NULL DEFAULT 1,
  PRIMARY KEY (vydejna_id, kategorie_id)
);

-- The stand-in payment system's accounts (see stubs/).
CREATE TABLE ips_ucet (
  stravnik_id INT NOT NULL PRIMARY KEY,
  zustatek DECIMAL(10,2) NOT NULL DEFAULT 0,
  blokovano DECIMAL(10,2) NOT NULL DEFAULT 0
);

DELIMITER //

-- Cost of a diner's active orders (not paid directly, source 8) dated from .. to, with the
-- subsidised/full split when donation is in use, else every piece at the first price.
CREATE FUNCTION getpredpis(stravnik INT, useDonation BOOLEAN, dateFrom DATE, dateTo DATE) RETURNS DOUBLE
READS SQL DATA
BEGIN
  RETURN (SELECT IFNULL(SUM(IF(useDonation, TObj.KusuC1 * TCen.Cena1VcetneDPH + TObj.KusuC2 * TCen.Cena2VcetneDPH,
                                TObj.Kusu * TCen.Cena1VcetneDPH)), 0)
    FROM tobjednavky AS TObj
    JOIN tstravnici AS TS ON TS.Stravnik_Id = TObj.Stravnik_Id AND TObj.Datum >= TS.PlatnostOd
      AND (TObj.Datum <= TS.PlatnostDo OR TS.PlatnostDo IS NULL OR TS.PlatnostDo = '0000-00-00')
    JOIN tcenik AS TCen ON TCen.Chod_Id = TObj.Chod_Id AND TCen.Kategorie_Id = TS.Kategorie_Id
      AND TCen.PlatnostCenyOd <= TObj.Datum AND (TCen.PlatnostCenyDo >= TObj.Datum OR TCen.PlatnostCenyDo IS NULL)
    WHERE TObj.Stravnik_Id = stravnik AND TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8
      AND (dateFrom IS NULL OR TObj.Datum >= dateFrom) AND (dateTo IS NULL OR TObj.Datum <= dateTo));
END //

-- A diner's balance: latest closing balance up to today + account payments - cost of orders.
CREATE FUNCTION GetKonto(stravnik INT, useDonation BOOLEAN) RETURNS DOUBLE
READS SQL DATA
BEGIN
  DECLARE konto DOUBLE;
  SET konto = IFNULL((SELECT ZustatekKontaUz FROM tuzaverka WHERE Stravnik_Id = stravnik AND DatumUzaverky <= CURDATE()
                      ORDER BY DatumUzaverky DESC LIMIT 1), 0)
    + IFNULL((SELECT SUM(TPL.Castka) FROM tplatby AS TPL JOIN tdruhplatby AS TDP ON TPL.DruhPlatby_Id = TDP.DruhPlatby_Id
              WHERE TPL.Stravnik_Id = stravnik AND TDP.DruhPlatbyKonto > 0), 0)
    - getpredpis(stravnik, useDonation, NULL, NULL);
  RETURN IF(useDonation, ROUND(konto, 1), konto);
END //

DELIMITER ;

-- Code rows the application names by id.
INSERT INTO tzpusobplatby (ZpusobPlatby_Id, ZpusobPlatbyTxt) VALUES (1, 'Bezhotovostně'), (2, 'Hotově');
INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyTxt, DruhPlatbyKonto) VALUES
  (1, 'Vklad na konto', 1), (9, 'Vrácení za přímou objednávku', 1), (11, 'Převod do Cafeterie', 1),
  (12, 'Převod z platebního systému', 1), (13, 'Vrácení do platebního systému', 1);
INSERT INTO tzdrojeobj (ZdrojObj_Id, ZdrojObjTxt) VALUES (3, 'Internet'), (8, 'Přímá objednávka');
