#!/bin/bash
# Builds src/main/assets/databases/gcode_base.db from scripts/gcode_base.sql.
cd "$(dirname "$0")/.." && mkdir -p src/main/assets/databases && rm -f src/main/assets/databases/gcode_base.db && python3 -c "import sqlite3; c = sqlite3.connect('src/main/assets/databases/gcode_base.db'); c.executescript(open('scripts/gcode_base.sql').read()); c.commit(); c.close()"
