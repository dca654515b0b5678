-- Data to run the program with; dates are relative to CURDATE(), so it never goes stale.
-- Logins (user name = evidence number / password): 1001/heslo, 1002/heslo, 9001/admin (admin).

INSERT INTO tkategorie (Kategorie_Id, KategorieTxt, velikostPorce, pocetDot) VALUES (1, 'Zaměstnanci', 0, 1);
INSERT INTO tvydejny (Vydejna_Id, VydejnaTxt, Verejna) VALUES (1, 'Hlavní jídelna', 1), (2, 'Výdejna Sever', 1), (3, 'Kuchyně', 0);

INSERT INTO ttypychodu (TypChodu_Id, TypChoduTxt) VALUES (1, 'Oběd'), (2, 'Snídaně'), (3, 'Večeře');
INSERT INTO tchody (Chod_Id, ChodTxt, TypChodu, SymbolTerminalu, ZobrazitChod, PrioritaC12, poradiChodu) VALUES
  (1, 'Oběd 1', 1, 'O', 1, 1, 1), (2, 'Oběd 2', 1, 'O', 1, 2, 2), (3, 'Snídaně', 2, 'S', 1, 3, 0), (4, 'Večeře', 3, 'V', 1, 4, 3);
INSERT INTO tchody_lang (id_chod, language, text) VALUES (1, 'en', 'Lunch 1'), (2, 'en', 'Lunch 2'), (3, 'en', 'Breakfast'), (4, 'en', 'Dinner');

-- Lunches are subsidised: one piece a day at the first price, more at the second.
INSERT INTO tcenik (Chod_Id, Kategorie_Id, Cena1VcetneDPH, Cena2VcetneDPH, DotChod, PocetKusuDo, PocetKusu, PlatnostCenyOd) VALUES
  (1, 1, 30, 60, 1, 1, 1, CURDATE() - INTERVAL 1 YEAR), (2, 1, 50, 80, 1, 1, 1, CURDATE() - INTERVAL 1 YEAR),
  (3, 1, 20, 20, 0, 0, 1, CURDATE() - INTERVAL 1 YEAR), (4, 1, 40, 40, 0, 0, 1, CURDATE() - INTERVAL 1 YEAR);

-- Order and cancel until 10:00 the day before; Oběd 1 may be ordered in bulk (+1).
INSERT INTO rtr_sablony (variant, id_misto, id_kategorie, platiOd, platiDo, Priority, maxKusu, objednatdo, zrusitdo, daysObjednat, daysZrusit,
    objednatdodisplay, zrusitdodisplay, vydejoddisplay, vydejdodisplay, burzaod, burzado, vydejDo, hromadne)
  SELECT c.Chod_Id, v.Vydejna_Id, 0, CURDATE() - INTERVAL 1 YEAR, CURDATE() + INTERVAL 1 YEAR, 1, 5, '10:00', '10:00', 1, 1,
    '10:00', '10:00', '11:00', '14:00', '06:00', '13:00', '14:00', IF(c.Chod_Id = 1, 1, 0)
  FROM tchody c, tvydejny v WHERE v.Vydejna_Id IN (1, 2);

-- Approved menus from ten days back to fourteen days ahead (weekdays), all courses at the main
-- canteen, lunch 1 also at the north point. Lunch 1 carries a soup before ';', lunch 2 has no
-- text and shows its recipes.
INSERT INTO jidlo (cid, datum, id_misto, schvaleno, str, jidel_max, r0, r1)
  SELECT c.Chod_Id, d.datum, 1, 1, CASE c.Chod_Id WHEN 1 THEN 'Hovězí vývar s nudlemi, ; Svíčková na smetaně, knedlík,'
    WHEN 2 THEN NULL WHEN 3 THEN 'Chléb, máslo, šunka' ELSE 'Těstovinový salát' END, 100,
    IF(c.Chod_Id = 2, 1, NULL), IF(c.Chod_Id = 2, 2, NULL)
  FROM tchody c, (SELECT CURDATE() + INTERVAL seq DAY AS datum FROM seq_0_to_24
                  UNION ALL SELECT CURDATE() - INTERVAL seq DAY FROM seq_1_to_10) d
  WHERE WEEKDAY(d.datum) < 5;
INSERT INTO recepty (id, datum, nazev)
  SELECT 1, datum, 'Kuřecí řízek' FROM jidlo WHERE cid = 2 UNION ALL SELECT 2, datum, 'bramborová kaše' FROM jidlo WHERE cid = 2;
INSERT INTO jidlo (cid, datum, id_misto, schvaleno, str, jidel_max)
  SELECT 1, CURDATE() + INTERVAL seq DAY, 2, 1, 'Hovězí vývar s nudlemi, ; Svíčková na smetaně, knedlík,', 50 FROM seq_0_to_24
  WHERE WEEKDAY(CURDATE() + INTERVAL seq DAY) < 5;
INSERT INTO jidlo_lang (id_jidlo, language, text)
  SELECT id, 'en', 'Beef broth, ; Sirloin in cream sauce, dumpling' FROM jidlo WHERE cid = 1;

-- Diners: 1001 and 1002 order, 9001 is the administrator.
INSERT INTO tstravnici (Stravnik_Id, Users_Id, EvCislo, OsCislo, StravnikJmeno, StravnikPrijmeni, StravnikGSM, `StravnikE-Mail`, Jazyk,
    Kategorie_Id, Vydejna_Id, PlatnostOd, PlatnostDo, KontrolovatKredit, VariabilniSymbol, Cafeteria) VALUES
  (1, 101, '1001', 'OS1001', 'Jan', 'Novák', '+420600100100', 'jan.novak@example.com', 'cs', 1, 1, CURDATE() - INTERVAL 1 YEAR, NULL, 1, '1001', 1),
  (2, 102, '1002', 'OS1002', 'Eva', 'Svobodová', '+420600100200', 'eva.svobodova@example.com', 'cs', 1, 1, CURDATE() - INTERVAL 1 YEAR, NULL, 1, '1002', 0),
  (3, 103, '9001', 'OS9001', 'Petr', 'Správce', NULL, NULL, 'cs', 1, 1, CURDATE() - INTERVAL 1 YEAR, NULL, 1, '9001', 0);
INSERT INTO tstravnicistat (Stravnik_Id, Heslo, Admin, kreditSend) VALUES
  (1, '$2a$10$4MlIdLeErFmp6Vy5Cptnh.k3ARg/OrNsmNNwkhfrQd1yrDCpaVS/2', 0, 100),
  (2, '$2a$10$4MlIdLeErFmp6Vy5Cptnh.k3ARg/OrNsmNNwkhfrQd1yrDCpaVS/2', 0, 100),
  (3, '$2a$10$kDztgzxBEizYngfNWUqKneBDULpnMrxUWFv9GAiqYjzNkviOAX9Mm', 1, NULL);
INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES
  (1, 'showAlergen', '3'), (1, 'noOrdersMailing', 'true'), (2, 'noEnoughCredit', 'true'), (2, 'historyReport', 'true');

INSERT INTO tplatby (Stravnik_Id, DruhPlatby_Id, Castka, DatumPlatby, Vlastnik_Id) VALUES
  (1, 1, 500, CURDATE() - INTERVAL 20 DAY, 1), (2, 1, 80, CURDATE() - INTERVAL 20 DAY, 1);
INSERT INTO ips_ucet (stravnik_id, zustatek, blokovano) VALUES (1, 1000, 100), (2, 200, 0);

-- Diner 2 has a lunch tomorrow and offers it on the exchange.
INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, KusuC2, CasObj, DatumObj, ZdrojObj_Id, Platne, Burza, BurzaDatumCas)
  SELECT 2, 1, datum, 1, 1, 1, 0, CURTIME(), CURDATE(), 3, 1, 1, NOW() FROM jidlo
  WHERE id_misto = 1 AND cid = 1 AND datum > CURDATE() ORDER BY datum LIMIT 1;

INSERT INTO alergeny (id, cislo, pismeno, nazev, popis) VALUES
  (1, 1, NULL, 'Lepek', 'Obiloviny obsahující lepek'), (2, 1, 'a', 'Pšenice', 'Pšenice'), (3, 2, NULL, 'Korýši', ''),
  (4, 3, NULL, 'Vejce', ''), (5, 4, NULL, 'Ryby', ''), (6, 5, NULL, 'Arašídy', ''), (7, 6, NULL, 'Sója', ''),
  (8, 7, NULL, 'Mléko', 'Mléko a výrobky z něj'), (9, 8, NULL, 'Skořápkové plody', ''), (10, 9, NULL, 'Celer', ''),
  (11, 10, NULL, 'Hořčice', ''), (12, 11, NULL, 'Sezam', ''), (13, 12, NULL, 'Oxid siřičitý', ''), (14, 13, NULL, 'Vlčí bob', ''),
  (15, 14, NULL, 'Měkkýši', '');
INSERT INTO alergeny_lang (id_alergen, language, text, popis) VALUES (1, 'en', 'Gluten', 'Cereals containing gluten'), (8, 'en', 'Milk', 'Milk and milk products');

INSERT INTO ic_messages (subject, text, validFrom, validTo, blocking) VALUES
  ('Provoz o svátcích', 'Mezi svátky je jídelna zavřena.', NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 30 DAY, 0),
  ('Nové podmínky', 'Potvrďte prosím nové podmínky stravování.', NOW() - INTERVAL 1 DAY, NULL, 1);

INSERT INTO dodavatel (provozovna, nazev, ulice, obec, psc, ico, dico, nazev_banky, predcisli, cislo_uctu, kod_banky, pracovnik, telefon, email)
  VALUES (1, 'Školní jídelna Vzor', 'Hlavní 1', 'Praha', '11000', '12345678', 'CZ12345678', 'Banka', '000000', '1234567890', '0100',
  'Marie Vedoucí', '+420222000000', 'jidelna@example.com');

INSERT INTO pavzust (oscis, obdobi, zustatek, jine)
  VALUES (1, DATE_FORMAT(CURDATE() - INTERVAL 1 MONTH, '%Y-%m'), 250, 0);
INSERT INTO pavpoctyobj (oscis, obdobi, O, S, V, DS, SV, dto)
  VALUES (1, DATE_FORMAT(CURDATE() - INTERVAL 1 MONTH, '%Y-%m'), 12, 3, 0, 0, 0, CURDATE() - INTERVAL 1 MONTH);
