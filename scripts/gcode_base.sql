-- G-code reference read by command/base/CommandBase (asset databases/gcode_base.db, version 1).
-- Build: bash scripts/gcode_base.sh (python3 sqlite3 runs this file into a new .db).
-- Texts use the section words GcodeCommand.getSpannableResume() styles.
PRAGMA user_version = 1;
CREATE TABLE gcode (command TEXT NOT NULL, title TEXT NOT NULL, resume TEXT NOT NULL);
INSERT INTO gcode (command, title, resume) VALUES
('G0', 'Rapid move', 'Usage
G0 [X<pos>] [Y<pos>] [Z<pos>] [E<pos>] [F<rate>]

Parameters
X, Y, Z: target position of each axis
E: target position of the extruder
F: feed rate in mm/min, kept for the next moves

Examples
G0 X10 Y20 F3000

Notes
Most firmwares treat G0 exactly like G1.

See also
G1, G90, G91'),
('G1', 'Linear move', 'Usage
G1 [X<pos>] [Y<pos>] [Z<pos>] [E<pos>] [F<rate>]

Parameters
X, Y, Z: target position of each axis
E: amount of filament to push (or pull when negative)
F: feed rate in mm/min, kept for the next moves

Examples
G1 X50 Y50 E2.5 F1200

Notes
Coordinates are absolute or relative depending on G90 / G91.

See also
G0, G92'),
('G4', 'Dwell', 'Usage
G4 [P<ms>] [S<s>]

Parameters
P: time to wait, in milliseconds
S: time to wait, in seconds

Example
G4 P500

Notes
The printer finishes the moves already queued, then waits.'),
('G20', 'Inches as unit', 'Usage
G20

Notes
Every length that follows is read in inches.

See also
G21'),
('G21', 'Millimetres as unit', 'Usage
G21

Notes
Every length that follows is read in millimetres, the usual default.

See also
G20'),
('G28', 'Move to origin (home)', 'Usage
G28 [X] [Y] [Z]

Parameters
X, Y, Z: home only the named axes; with none, all axes are homed

Examples
G28
G28 X Y

Notes
Homing drives each axis to its end stop and sets its position to zero.'),
('G29', 'Bed levelling probe', 'Usage
G29

Notes
Probes a grid of points on the bed and stores a correction mesh.
The options depend on the firmware and the probe.

See also
G28, M500'),
('G90', 'Absolute positioning', 'Usage
G90

Notes
Coordinates of the following moves are taken from the origin.

See also
G91, M82'),
('G91', 'Relative positioning', 'Usage
G91

Notes
Coordinates of the following moves are distances from the current position.

See also
G90, M83'),
('G92', 'Set position', 'Usage
G92 [X<pos>] [Y<pos>] [Z<pos>] [E<pos>]

Parameters
X, Y, Z, E: new value of the current position, nothing moves

Example
G92 E0

Notes
Often used to reset the extruder position before a new line of code.'),
('M17', 'Enable steppers', 'Usage
M17

Notes
Powers all stepper motors so that they hold their position.

See also
M18, M84'),
('M18', 'Disable steppers', 'Usage
M18

Notes
Cuts the power of the stepper motors; the axes can then be moved by hand.

See also
M17, M84'),
('M82', 'Absolute extrusion', 'Usage
M82

Notes
E values of the following moves are absolute.

See also
M83, G92'),
('M83', 'Relative extrusion', 'Usage
M83

Notes
E values of the following moves are lengths to push from the current position.

See also
M82'),
('M84', 'Stop idle hold', 'Usage
M84 [S<s>]

Parameters
S: idle time in seconds before the motors are released

Notes
With no parameter the motors are released at once.

See also
M18'),
('M104', 'Set hotend temperature', 'Usage
M104 S<temp> [T<tool>]

Parameters
S: target temperature in degrees Celsius
T: tool index, the active tool when left out

Example
M104 S200

Notes
Does not wait; use M109 to wait for the temperature.

See also
M109, M105'),
('M105', 'Report temperatures', 'Usage
M105

Notes
The printer answers with the current and target temperatures of each heater.'),
('M106', 'Fan on', 'Usage
M106 [S<speed>] [P<fan>]

Parameters
S: speed from 0 to 255
P: fan index

Example
M106 S127

See also
M107'),
('M107', 'Fan off', 'Usage
M107 [P<fan>]

Parameters
P: fan index

See also
M106'),
('M109', 'Set hotend temperature and wait', 'Usage
M109 S<temp> [T<tool>]

Parameters
S: target temperature in degrees Celsius
T: tool index

Example
M109 S210

Notes
Nothing else runs until the temperature is reached.

See also
M104'),
('M112', 'Emergency stop', 'Usage
M112

Notes
Stops everything at once. The printer must be reset afterwards.'),
('M114', 'Report position', 'Usage
M114

Notes
The printer answers with the current position of every axis.'),
('M115', 'Firmware information', 'Usage
M115

Notes
The printer answers with its firmware name, version and capabilities.'),
('M140', 'Set bed temperature', 'Usage
M140 S<temp>

Parameters
S: target temperature in degrees Celsius

Example
M140 S60

Notes
Does not wait; use M190 to wait for the bed.

See also
M190'),
('M190', 'Set bed temperature and wait', 'Usage
M190 S<temp>

Parameters
S: target temperature in degrees Celsius

Notes
Nothing else runs until the bed reaches its temperature.

See also
M140'),
('M220', 'Feed rate factor', 'Usage
M220 S<percent>

Parameters
S: speed factor in percent, 100 is normal speed

Example
M220 S80

See also
M221'),
('M221', 'Flow rate factor', 'Usage
M221 S<percent>

Parameters
S: extrusion factor in percent, 100 is normal flow

Example
M221 S95

See also
M220'),
('M500', 'Save settings', 'Usage
M500

Notes
Writes the current settings to the printer''s permanent memory.

See also
M501, M503'),
('M501', 'Load settings', 'Usage
M501

Notes
Reads the settings back from the printer''s permanent memory.

See also
M500'),
('M503', 'Report settings', 'Usage
M503

Notes
The printer prints its current settings as G-code lines.

See also
M500');
