-- 'demo' sample data, loaded by sampleData/loadSampleData.sh (REPLACE: may be loaded again)
-- Passwords are blank (set them with GTSAdmin); event times are 2026-01-15 08:00..08:25 UTC.
REPLACE INTO `Account` (`accountID`, `description`, `password`) VALUES
    ('demo', 'Demo Account', '');
REPLACE INTO `User` (`accountID`, `userID`, `description`, `password`) VALUES
    ('demo', 'admin', 'Demo Administrator', '');
REPLACE INTO `Device` (`accountID`, `deviceID`, `uniqueID`, `deviceCode`, `description`) VALUES
    ('demo', 'demo1', 'imei_352000000000001', 'tzavl05', 'Demo vehicle 1 (tzavl05)'),
    ('demo', 'demo2', 'imei_352000000000002', 'tzavl08', 'Demo vehicle 2 (tzavl08)');
REPLACE INTO `Geozone` (`accountID`, `geozoneID`, `description`, `latitude`, `longitude`, `radius`) VALUES
    ('demo', 'office', 'Demo office', 35.9000, 14.5100, 200);
-- status code 61472 = 0xF020 (location)
REPLACE INTO `EventData` (`accountID`, `deviceID`, `timestamp`, `statusCode`, `latitude`, `longitude`, `heading`, `speedKPH`, `altitude`, `odometerKM`, `geozoneID`) VALUES
    ('demo', 'demo1', 1768464000, 61472, 35.9000, 14.5100,   0.0,  0.0, 20.0, 1000.0, 'office'),
    ('demo', 'demo1', 1768464600, 61472, 35.9050, 14.5000, 300.0, 42.0, 25.0, 1001.2, ''),
    ('demo', 'demo1', 1768465500, 61472, 35.9120, 14.4900, 310.0, 38.5, 30.0, 1002.6, ''),
    ('demo', 'demo2', 1768464000, 61472, 35.8900, 14.4500,  90.0, 55.0, 15.0, 5200.0, ''),
    ('demo', 'demo2', 1768464600, 61472, 35.8920, 14.4700,  85.0, 60.0, 16.0, 5201.9, ''),
    ('demo', 'demo2', 1768465500, 61472, 35.9000, 14.5100,   0.0,  0.0, 20.0, 5203.4, 'office');
