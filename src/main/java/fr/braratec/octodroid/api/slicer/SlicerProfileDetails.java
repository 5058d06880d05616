/*
 * Holds one slicer profile as a flat set of mutable settings. An instance initializer fills them
 * with defaults, and plain getters and setters change them with no range or null checks. toJson
 * reads every field and writes it as a "data" member with snake_case keys. The two extruder
 * temperatures and the two filament diameters become four-slot arrays, and each gcode script is
 * repeated four times. Gcode text goes through escapeGcode so its newlines and quotes survive
 * inside JSON strings, while the other string settings are copied as they are. toString gives a
 * debugging dump of the same fields under their Java names.
 */
package fr.braratec.octodroid.api.slicer;

public class SlicerProfileDetails {

    /**
     * Each numeric field reaches the JSON through StringBuilder.append, so its Java type decides
     * the text: an int such as printSpeed 50 prints as 50, while a double such as travelSpeed 150d
     * prints as 150.0 and layerHeight 0.1d as 0.1.
     */
    private double layerHeight;
    private int fillDensity;
    private int fillOverlap;
    private double wallThickness;
    private double bottomThickness;
    private int bottomLayerSpeed;
    private int firstLayerWidthFactor;
    /**
     * Feeds the first slot of the four-entry print_temperature array in toJson; ext1Temperature
     * feeds the second slot, and the last two slots are always written as 0.
     */
    private int ext0Temperature;
    private int ext1Temperature;
    /**
     * Emitted under the JSON key print_bed_temperature, not bed_temperature, so a search by key
     * name has to use that spelling.
     */
    private int bedTemperature;
    /**
     * The four speed fields are written unchanged to print_speed, infill_speed, inner_shell_speed
     * and outer_shell_speed. The defaults leave the last three at 0, and toJson emits that 0 as is
     * without putting printSpeed in its place.
     */
    private int printSpeed;
    private int infillSpeed;
    private int innerShellSpeed;
    private int outerShellSpeed;
    private double travelSpeed;
    /**
     * Fills the first slot of the filament_diameter array, with filament1Diameter in the second
     * and two constant zeros after it, the same layout as print_temperature.
     */
    private double filament0Diameter;
    private double filament1Diameter;
    private int filamentFlow;
    /**
     * support, supportType, supportDualExtrusion and platformAdhesion are written between double
     * quotes with no escaping, so their values must hold no double quote or backslash for the JSON
     * to stay valid; a null is appended as the four letters null inside the quotes.
     */
    private String support;
    private String supportType;
    private int supportFillRate;
    private int supportAngle;
    private double supportXYDistance;
    private double supportZDistance;
    private String supportDualExtrusion;
    private String platformAdhesion;
    private int brimLineCount;
    /**
     * Written under raft_base_linewidth, and raftInterfaceLineWidth under
     * raft_interface_linewidth, with linewidth run together as one word, unlike the Java names.
     */
    private double raftBaseLineWidth;
    private double raftBaseThickness;
    private double raftAirgap;
    private double raftInterfaceLineWidth;
    private double raftInterfaceThickness;
    private double raftLineSpacing;
    private double raftMargin;
    /**
     * Written under the plural key raft_surface_layers, so the field name and the JSON key differ
     * by one letter.
     */
    private int raftSurfaceLayer;
    private boolean retractionEnable;
    private double retractionAmount;
    private double retractionSpeed;
    private double retractionMinTravel;
    private double retractionMinimalExtrusion;
    private double retractionHop;
    /**
     * The only setting whose JSON type depends on its value: the exact, case-sensitive string off
     * becomes the literal false, and any other value, including the default all, is written as a
     * quoted string.
     */
    private String retractionCombing;
    private double retractionDualAmount;
    private double objectSink;
    private double overlapDual;
    private boolean fanEnabled;
    private int fanSpeed;
    private int fanSpeedMax;
    private boolean coolHeadLift;
    private double fanFullHeight;
    private int coolMinFeedrate;
    private int coolMinLayerTime;
    /**
     * Although the name reads like a count, this is a boolean, and toJson writes it as the JSON
     * literal true or false under skirt_line_count.
     */
    private boolean skirtLineCount;
    private int skirtMinimalLength;
    private double skirtGap;
    private boolean solidTop;
    private boolean solidBottom;
    private boolean oozeShield;
    private double solidLayerThickness;
    private boolean wipeTower;
    private int wipeTowerVolume;
    private boolean followSurface;
    private boolean spiralize;
    private boolean fixHorribleUnionAllTypeA;
    private boolean fixHorribleUnionAllTypeB;
    private boolean fixHorribleExtensiveStitching;
    private boolean fixHorribleUseOpenBits;
    /**
     * Both gcode scripts may contain any characters, since toJson passes them through escapeGcode,
     * but they must not be null because escapeGcode calls replace on them.
     */
    private String startGcode;
    private String endGcode;

    {

        // The instance initializer runs for every new object before any constructor body, so a
        // profile built with the implicit no-argument constructor starts from these values, and
        // setters then change individual ones.
        layerHeight = 0.1d;
        fillDensity = 20;
        fillOverlap = 15;
        wallThickness = 0.8d;
        bottomThickness = 0.3d;
        bottomLayerSpeed = 20;
        firstLayerWidthFactor = 100;
        // Only the first extruder and the bed get non-zero default temperatures. With these
        // defaults print_temperature comes out as 210, 0, 0, 0 and print_bed_temperature as 70.
        ext0Temperature = 210;
        ext1Temperature = 0;
        bedTemperature = 70;
        printSpeed = 50;
        infillSpeed = 0;
        innerShellSpeed = 0;
        outerShellSpeed = 0;
        travelSpeed = 150d;
        // The second diameter defaults to 0d, which toJson prints as 0.0 in the second
        // filament_diameter slot, next to 2.85 in the first.
        filament0Diameter = 2.85d;
        filament1Diameter = 0d;
        filamentFlow = 100;
        // The string defaults are lowercase words that toJson copies verbatim between quotes, for
        // example "support":"none" and "support_type":"lines".
        support = "none";
        supportType = "lines";
        supportFillRate = 15;
        supportAngle = 60;
        supportXYDistance = 0.7d;
        supportZDistance = 0.15d;
        supportDualExtrusion = "both";
        platformAdhesion = "none";
        brimLineCount = 20;
        raftBaseLineWidth = 1d;
        raftBaseThickness = 0.3d;
        raftAirgap = 0.22d;
        raftInterfaceLineWidth = 0.4d;
        raftInterfaceThickness = 0.27d;
        raftLineSpacing = 3d;
        raftMargin = 5d;
        raftSurfaceLayer = 2;
        retractionEnable = true;
        retractionAmount = 4.5d;
        retractionSpeed = 40d;
        retractionMinTravel = 1.5d;
        retractionMinimalExtrusion = 0.02d;
        retractionHop = 0d;
        // With the default all, retraction_combing is emitted as the string all; only the value
        // off turns the JSON value into false.
        retractionCombing = "all";
        retractionDualAmount = 16.5d;
        objectSink = 0d;
        overlapDual = 0.15d;
        fanEnabled = true;
        fanSpeed = 100;
        fanSpeedMax = 100;
        coolHeadLift = false;
        fanFullHeight = 0.5d;
        coolMinFeedrate = 10;
        coolMinLayerTime = 5;
        skirtLineCount = true;
        skirtMinimalLength = 150;
        skirtGap = 3d;
        solidTop = true;
        solidBottom = true;
        oozeShield = false;
        solidLayerThickness = 0.6d;
        wipeTower = false;
        wipeTowerVolume = 15;
        followSurface = false;
        spiralize = false;
        fixHorribleUnionAllTypeA = true;
        fixHorribleUnionAllTypeB = false;
        fixHorribleExtensiveStitching = false;
        fixHorribleUseOpenBits = false;
        // The default start script begins with a newline and holds brace placeholders such as
        // {travel_speed} and {print_temperature}. No method in this class substitutes them, so
        // they reach the JSON text literally, and the script's real line breaks turn into
        // backslash-n escapes there.
        startGcode = "\n" +
                ";Basic settings: Layer height: {layer_height} Walls: {wall_thickness} Fill: {fill_density}\n" +
                ";Print time: {print_time}\n" +
                ";Filament used: {filament_amount}m {filament_weight}g\n" +
                ";Filament cost: {filament_cost}\n" +
                ";M190 S{print_bed_temperature} ;Uncomment to add your own bed temperature line\n" +
                ";M109 S{print_temperature} ;Uncomment to add your own temperature line\n" +
                "G21        ;metric values\n" +
                "G90        ;absolute positioning\n" +
                "M82        ;set extruder to absolute mode\n" +
                "M107       ;start with the fan off\n" +
                "G28 X0 Y0  ;move X/Y to min endstops\n" +
                "G28 Z0     ;move Z to min endstops\n" +
                "G1 Z15.0 F{travel_speed} ;move the platform down 15mm\n" +
                "G92 E0                  ;zero the extruded length\n" +
                "G1 F200 E3              ;extrude 3mm of feed stock\n" +
                "G92 E0                  ;zero the extruded length again\n" +
                "G1 F{travel_speed}\n" +
                ";Put printing message on LCD screen\n" +
                "M117 Printing...";
        // The default end script also starts with a newline, but it ends on the {profile_string}
        // comment with no trailing newline, so the escaped JSON string closes right after that
        // placeholder.
        endGcode = "\n" +
                "M104 S0                     ;extruder heater off\n" +
                "M140 S0                     ;heated bed heater off (if you have it)\n" +
                "G91                                    ;relative positioning\n" +
                "G1 E-1 F300                            ;retract the filament a bit before lifting the nozzle, to release some of the pressure\n" +
                "G1 Z+0.5 E-5 X-20 Y-20 F{travel_speed} ;move Z up a bit and retract filament even more\n" +
                "G28 X0 Y0                              ;move X/Y to min endstops, so the head is out of the way\n" +
                "M84                         ;steppers off\n" +
                "G90                         ;absolute positioning\n" +
                ";{profile_string}";
    }

    // =============================================================================================| Getters / Setters

    public double getLayerHeight() {
        return layerHeight;
    }
    /**
     * Setters store the value as given, with no range, sign or null check; for example
     * setLayerHeight(-1) is kept and later written as "layer_height":-1.0.
     */
    public void setLayerHeight(double layerHeight) {
        this.layerHeight = layerHeight;
    }

    public int getFillDensity() {
        return fillDensity;
    }
    /**
     * fill_density takes this int verbatim: 20 is written as 20, and no method in this class
     * limits it to 100.
     */
    public void setFillDensity(int fillDensity) {
        this.fillDensity = fillDensity;
    }

    public int getFillOverlap() {
        return fillOverlap;
    }
    public void setFillOverlap(int fillOverlap) {
        this.fillOverlap = fillOverlap;
    }

    public double getWallThickness() {
        return wallThickness;
    }
    public void setWallThickness(double wallThickness) {
        this.wallThickness = wallThickness;
    }

    public int getBottomLayerSpeed() {
        return bottomLayerSpeed;
    }
    public void setBottomLayerSpeed(int bottomLayerSpeed) {
        this.bottomLayerSpeed = bottomLayerSpeed;
    }

    public double getBottomThickness() {
        return bottomThickness;
    }
    public void setBottomThickness(double bottomThickness) {
        this.bottomThickness = bottomThickness;
    }

    public int getFirstLayerWidthFactor() {
        return firstLayerWidthFactor;
    }
    public void setFirstLayerWidthFactor(int firstLayerWidthFactor) {
        this.firstLayerWidthFactor = firstLayerWidthFactor;
    }

    public int getBedTemperature() {
        return bedTemperature;
    }
    public void setBedTemperature(int bedTemperature) {
        this.bedTemperature = bedTemperature;
    }

    public int getExt0Temperature() {
        return ext0Temperature;
    }
    /**
     * Changes only the first print_temperature slot; the JSON array keeps four entries whatever
     * values are set.
     */
    public void setExt0Temperature(int ext0Temperature) {
        this.ext0Temperature = ext0Temperature;
    }

    public int getExt1Temperature() {
        return ext1Temperature;
    }
    /**
     * Sets the second print_temperature slot; leaving it at 0 still emits a 0 there rather than
     * dropping the entry.
     */
    public void setExt1Temperature(int ext1Temperature) {
        this.ext1Temperature = ext1Temperature;
    }

    public double getFilament0Diameter() {
        return filament0Diameter;
    }
    /**
     * Changes only the first filament_diameter entry; a whole number such as 3 is written as 3.0
     * because the field is a double.
     */
    public void setFilament0Diameter(double filament0Diameter) {
        this.filament0Diameter = filament0Diameter;
    }

    public double getFilament1Diameter() {
        return filament1Diameter;
    }
    /**
     * Sets the second filament_diameter slot; at the default 0d it still appears in the array as
     * 0.0.
     */
    public void setFilament1Diameter(double filament1Diameter) {
        this.filament1Diameter = filament1Diameter;
    }

    public int getFilamentFlow() {
        return filamentFlow;
    }
    public void setFilamentFlow(int filamentFlow) {
        this.filamentFlow = filamentFlow;
    }

    public int getPrintSpeed() {
        return printSpeed;
    }
    public void setPrintSpeed(int printSpeed) {
        this.printSpeed = printSpeed;
    }

    public int getInfillSpeed() {
        return infillSpeed;
    }
    public void setInfillSpeed(int infillSpeed) {
        this.infillSpeed = infillSpeed;
    }

    public int getInnerShellSpeed() {
        return innerShellSpeed;
    }
    public void setInnerShellSpeed(int innerShellSpeed) {
        this.innerShellSpeed = innerShellSpeed;
    }

    public int getOuterShellSpeed() {
        return outerShellSpeed;
    }
    public void setOuterShellSpeed(int outerShellSpeed) {
        this.outerShellSpeed = outerShellSpeed;
    }

    public double getTravelSpeed() {
        return travelSpeed;
    }
    /**
     * Stored as a double, so even a whole number like 150 is emitted as 150.0 under travel_speed;
     * the {travel_speed} placeholders inside the gcode scripts stay as text and are not replaced
     * with this value.
     */
    public void setTravelSpeed(double travelSpeed) {
        this.travelSpeed = travelSpeed;
    }

    public double getObjectSink() {
        return objectSink;
    }
    public void setObjectSink(double objectSink) {
        this.objectSink = objectSink;
    }

    public boolean isOozeShield() {
        return oozeShield;
    }
    public void setOozeShield(boolean oozeShield) {
        this.oozeShield = oozeShield;
    }

    public double getOverlapDual() {
        return overlapDual;
    }
    public void setOverlapDual(double overlapDual) {
        this.overlapDual = overlapDual;
    }

    public boolean isFollowSurface() {
        return followSurface;
    }
    public void setFollowSurface(boolean followSurface) {
        this.followSurface = followSurface;
    }

    public boolean isSpiralize() {
        return spiralize;
    }
    public void setSpiralize(boolean spiralize) {
        this.spiralize = spiralize;
    }

    public String getPlatformAdhesion() {
        return platformAdhesion;
    }
    /**
     * The value ends up inside double quotes in toJson with no escaping, so it must not contain a
     * double quote or backslash.
     */
    public void setPlatformAdhesion(String platformAdhesion) {
        this.platformAdhesion = platformAdhesion;
    }

    public String getSupport() {
        return support;
    }
    public void setSupport(String support) {
        this.support = support;
    }

    public String getSupportType() {
        return supportType;
    }
    /**
     * Copied unescaped into the quoted support_type value, under the same character rule as the
     * other plain string settings.
     */
    public void setSupportType(String supportType) {
        this.supportType = supportType;
    }

    public int getSupportAngle() {
        return supportAngle;
    }
    public void setSupportAngle(int supportAngle) {
        this.supportAngle = supportAngle;
    }

    public int getSupportFillRate() {
        return supportFillRate;
    }
    public void setSupportFillRate(int supportFillRate) {
        this.supportFillRate = supportFillRate;
    }

    public String getSupportDualExtrusion() {
        return supportDualExtrusion;
    }

    /**
     * Like the other plain string settings, this value goes into toJson without escaping, under
     * support_dual_extrusion.
     */
    public void setSupportDualExtrusion(String supportDualExtrusion) {
        this.supportDualExtrusion = supportDualExtrusion;
    }

    public double getSupportXYDistance() {
        return supportXYDistance;
    }
    public void setSupportXYDistance(double supportXYDistance) {
        this.supportXYDistance = supportXYDistance;
    }

    public double getSupportZDistance() {
        return supportZDistance;
    }
    public void setSupportZDistance(double supportZDistance) {
        this.supportZDistance = supportZDistance;
    }

    public int getBrimLineCount() {
        return brimLineCount;
    }
    public void setBrimLineCount(int brimLineCount) {
        this.brimLineCount = brimLineCount;
    }

    public double getRaftAirgap() {
        return raftAirgap;
    }
    public void setRaftAirgap(double raftAirgap) {
        this.raftAirgap = raftAirgap;
    }

    public double getRaftBaseLineWidth() {
        return raftBaseLineWidth;
    }
    /**
     * Read back by toJson under the key raft_base_linewidth.
     */
    public void setRaftBaseLineWidth(double raftBaseLineWidth) {
        this.raftBaseLineWidth = raftBaseLineWidth;
    }

    public double getRaftBaseThickness() {
        return raftBaseThickness;
    }
    public void setRaftBaseThickness(double raftBaseThickness) {
        this.raftBaseThickness = raftBaseThickness;
    }

    public double getRaftInterfaceLineWidth() {
        return raftInterfaceLineWidth;
    }
    public void setRaftInterfaceLineWidth(double raftInterfaceLineWidth) {
        this.raftInterfaceLineWidth = raftInterfaceLineWidth;
    }

    public double getRaftInterfaceThickness() {
        return raftInterfaceThickness;
    }
    public void setRaftInterfaceThickness(double raftInterfaceThickness) {
        this.raftInterfaceThickness = raftInterfaceThickness;
    }

    public double getRaftLineSpacing() {
        return raftLineSpacing;
    }
    public void setRaftLineSpacing(double raftLineSpacing) {
        this.raftLineSpacing = raftLineSpacing;
    }

    public double getRaftMargin() {
        return raftMargin;
    }
    public void setRaftMargin(double raftMargin) {
        this.raftMargin = raftMargin;
    }

    public int getRaftSurfaceLayer() {
        return raftSurfaceLayer;
    }
    /**
     * Serialized under raft_surface_layers; the value is an int, so it prints with no decimal
     * point, for example 2.
     */
    public void setRaftSurfaceLayer(int raftSurfaceLayer) {
        this.raftSurfaceLayer = raftSurfaceLayer;
    }

    public boolean isRetractionEnable() {
        return retractionEnable;
    }
    /**
     * Only sets retraction_enable; toJson still writes every other retraction value unchanged when
     * this is false.
     */
    public void setRetractionEnable(boolean retractionEnable) {
        this.retractionEnable = retractionEnable;
    }

    public double getRetractionAmount() {
        return retractionAmount;
    }
    public void setRetractionAmount(double retractionAmount) {
        this.retractionAmount = retractionAmount;
    }

    public String getRetractionCombing() {
        return retractionCombing;
    }
    /**
     * Passing off, in exactly that case, makes toJson write retraction_combing as false. Off or
     * OFF would be written as a quoted string instead, and null as the quoted text null.
     */
    public void setRetractionCombing(String retractionCombing) {
        this.retractionCombing = retractionCombing;
    }

    public double getRetractionDualAmount() {
        return retractionDualAmount;
    }
    public void setRetractionDualAmount(double retractionDualAmount) {
        this.retractionDualAmount = retractionDualAmount;
    }

    public double getRetractionHop() {
        return retractionHop;
    }
    public void setRetractionHop(double retractionHop) {
        this.retractionHop = retractionHop;
    }

    public double getRetractionMinTravel() {
        return retractionMinTravel;
    }
    public void setRetractionMinTravel(double retractionMinTravel) {
        this.retractionMinTravel = retractionMinTravel;
    }

    public double getRetractionMinimalExtrusion() {
        return retractionMinimalExtrusion;
    }
    public void setRetractionMinimalExtrusion(double retractionMinimalExtrusion) {
        this.retractionMinimalExtrusion = retractionMinimalExtrusion;
    }

    public double getRetractionSpeed() {
        return retractionSpeed;
    }
    public void setRetractionSpeed(double retractionSpeed) {
        this.retractionSpeed = retractionSpeed;
    }

    public double getSkirtGap() {
        return skirtGap;
    }
    public void setSkirtGap(double skirtGap) {
        this.skirtGap = skirtGap;
    }

    /**
     * Boolean getter despite the count-like name; it returns true or false, not a number.
     */
    public boolean isSkirtLineCount() {
        return skirtLineCount;
    }

    public void setSkirtLineCount(boolean skirtLineCount) {
        this.skirtLineCount = skirtLineCount;
    }

    public int getSkirtMinimalLength() {
        return skirtMinimalLength;
    }
    public void setSkirtMinimalLength(int skirtMinimalLength) {
        this.skirtMinimalLength = skirtMinimalLength;
    }

    public boolean isSolidTop() {
        return solidTop;
    }

    public void setSolidTop(boolean solidTop) {
        this.solidTop = solidTop;
    }

    public boolean isSolidBottom() {
        return solidBottom;
    }
    public void setSolidBottom(boolean solidBottom) {
        this.solidBottom = solidBottom;
    }

    public double getSolidLayerThickness() {
        return solidLayerThickness;
    }
    public void setSolidLayerThickness(double solidLayerThickness) {
        this.solidLayerThickness = solidLayerThickness;
    }

    public boolean isFanEnabled() {
        return fanEnabled;
    }
    /**
     * toJson writes fan_speed, fan_speed_max and the other cooling keys whether this flag is true
     * or false; it drops no dependent settings.
     */
    public void setFanEnabled(boolean fanEnabled) {
        this.fanEnabled = fanEnabled;
    }

    public double getFanFullHeight() {
        return fanFullHeight;
    }
    public void setFanFullHeight(double fanFullHeight) {
        this.fanFullHeight = fanFullHeight;
    }

    public int getFanSpeed() {
        return fanSpeed;
    }
    public void setFanSpeed(int fanSpeed) {
        this.fanSpeed = fanSpeed;
    }

    public int getFanSpeedMax() {
        return fanSpeedMax;
    }
    public void setFanSpeedMax(int fanSpeedMax) {
        this.fanSpeedMax = fanSpeedMax;
    }

    public boolean isCoolHeadLift() {
        return coolHeadLift;
    }
    public void setCoolHeadLift(boolean coolHeadLift) {
        this.coolHeadLift = coolHeadLift;
    }

    public int getCoolMinFeedrate() {
        return coolMinFeedrate;
    }
    public void setCoolMinFeedrate(int coolMinFeedrate) {
        this.coolMinFeedrate = coolMinFeedrate;
    }

    public int getCoolMinLayerTime() {
        return coolMinLayerTime;
    }
    public void setCoolMinLayerTime(int coolMinLayerTime) {
        this.coolMinLayerTime = coolMinLayerTime;
    }

    public boolean isWipeTower() {
        return wipeTower;
    }
    /**
     * wipe_tower_volume is still emitted when this is false, because toJson writes every key
     * unconditionally.
     */
    public void setWipeTower(boolean wipeTower) {
        this.wipeTower = wipeTower;
    }

    public int getWipeTowerVolume() {
        return wipeTowerVolume;
    }
    public void setWipeTowerVolume(int wipeTowerVolume) {
        this.wipeTowerVolume = wipeTowerVolume;
    }

    public boolean isFixHorribleExtensiveStitching() {
        return fixHorribleExtensiveStitching;
    }
    public void setFixHorribleExtensiveStitching(boolean fixHorribleExtensiveStitching) {
        this.fixHorribleExtensiveStitching = fixHorribleExtensiveStitching;
    }

    public boolean isFixHorribleUnionAllTypeA() {
        return fixHorribleUnionAllTypeA;
    }
    public void setFixHorribleUnionAllTypeA(boolean fixHorribleUnionAllTypeA) {
        this.fixHorribleUnionAllTypeA = fixHorribleUnionAllTypeA;
    }

    public boolean isFixHorribleUnionAllTypeB() {
        return fixHorribleUnionAllTypeB;
    }
    public void setFixHorribleUnionAllTypeB(boolean fixHorribleUnionAllTypeB) {
        this.fixHorribleUnionAllTypeB = fixHorribleUnionAllTypeB;
    }

    public boolean isFixHorribleUseOpenBits() {
        return fixHorribleUseOpenBits;
    }
    public void setFixHorribleUseOpenBits(boolean fixHorribleUseOpenBits) {
        this.fixHorribleUseOpenBits = fixHorribleUseOpenBits;
    }

    public String getStartGcode() {
        return startGcode;
    }
    /**
     * A null here makes toJson throw a NullPointerException from escapeGcode, because the script
     * is always serialized. An empty string is allowed and yields four empty JSON strings.
     */
    public void setStartGcode(String startGcode) {
        this.startGcode = startGcode;
    }

    public String getEndGcode() {
        return endGcode;
    }

    /**
     * Same rule as the start script: any content but not null. The text is copied into all four
     * end_gcode entries.
     */
    public void setEndGcode(String endGcode) {
        this.endGcode = endGcode;
    }


    /**
     * Debugging dump in a different field order from toJson, using Java names. String settings are
     * wrapped in single quotes without escaping, and the gcode scripts keep their real newlines,
     * so the result spans several lines.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SlicerProfileDetails{");
        sb.append("layerHeight=").append(layerHeight);
        sb.append(", fillDensity=").append(fillDensity);
        sb.append(", fillOverlap=").append(fillOverlap);
        sb.append(", wallThickness=").append(wallThickness);
        sb.append(", bottomLayerSpeed=").append(bottomLayerSpeed);
        sb.append(", bottomThickness=").append(bottomThickness);
        sb.append(", firstLayerWidthFactor=").append(firstLayerWidthFactor);
        sb.append(", bedTemperature=").append(bedTemperature);
        sb.append(", ext0Temperature=").append(ext0Temperature);
        sb.append(", ext1Temperature=").append(ext1Temperature);
        sb.append(", filament0Diameter=").append(filament0Diameter);
        sb.append(", filament1Diameter=").append(filament1Diameter);
        sb.append(", filamentFlow=").append(filamentFlow);
        sb.append(", printSpeed=").append(printSpeed);
        sb.append(", infillSpeed=").append(infillSpeed);
        sb.append(", innerShellSpeed=").append(innerShellSpeed);
        sb.append(", outerShellSpeed=").append(outerShellSpeed);
        sb.append(", travelSpeed=").append(travelSpeed);
        sb.append(", objectSink=").append(objectSink);
        sb.append(", oozeShield=").append(oozeShield);
        sb.append(", overlapDual=").append(overlapDual);
        sb.append(", followSurface=").append(followSurface);
        sb.append(", spiralize=").append(spiralize);
        sb.append(", platformAdhesion='").append(platformAdhesion).append('\'');
        sb.append(", support='").append(support).append('\'');
        sb.append(", supportType='").append(supportType).append('\'');
        sb.append(", supportAngle=").append(supportAngle);
        sb.append(", supportFillRate=").append(supportFillRate);
        sb.append(", supportDualExtrusion='").append(supportDualExtrusion).append('\'');
        sb.append(", supportXYDistance=").append(supportXYDistance);
        sb.append(", supportZDistance=").append(supportZDistance);
        sb.append(", brimLineCount=").append(brimLineCount);
        sb.append(", raftAirgap=").append(raftAirgap);
        sb.append(", raftBaseLineWidth=").append(raftBaseLineWidth);
        sb.append(", raftBaseThickness=").append(raftBaseThickness);
        sb.append(", raftInterfaceLineWidth=").append(raftInterfaceLineWidth);
        sb.append(", raftInterfaceThickness=").append(raftInterfaceThickness);
        sb.append(", raftLineSpacing=").append(raftLineSpacing);
        sb.append(", raftMargin=").append(raftMargin);
        sb.append(", raftSurfaceLayer=").append(raftSurfaceLayer);
        sb.append(", retractionEnable=").append(retractionEnable);
        sb.append(", retractionAmount=").append(retractionAmount);
        sb.append(", retractionCombing='").append(retractionCombing).append('\'');
        sb.append(", retractionDualAmount=").append(retractionDualAmount);
        sb.append(", retractionHop=").append(retractionHop);
        sb.append(", retractionMinTravel=").append(retractionMinTravel);
        sb.append(", retractionMinimalExtrusion=").append(retractionMinimalExtrusion);
        sb.append(", retractionSpeed=").append(retractionSpeed);
        sb.append(", skirtGap=").append(skirtGap);
        sb.append(", skirtLineCount=").append(skirtLineCount);
        sb.append(", skirtMinimalLength=").append(skirtMinimalLength);
        sb.append(", solidTop=").append(solidTop);
        sb.append(", solidBottom=").append(solidBottom);
        sb.append(", solidLayerThickness=").append(solidLayerThickness);
        sb.append(", fanEnabled=").append(fanEnabled);
        sb.append(", fanFullHeight=").append(fanFullHeight);
        sb.append(", fanSpeed=").append(fanSpeed);
        sb.append(", fanSpeedMax=").append(fanSpeedMax);
        sb.append(", coolHeadLift=").append(coolHeadLift);
        sb.append(", coolMinFeedrate=").append(coolMinFeedrate);
        sb.append(", coolMinLayerTime=").append(coolMinLayerTime);
        sb.append(", wipeTower=").append(wipeTower);
        sb.append(", wipeTowerVolume=").append(wipeTowerVolume);
        sb.append(", fixHorribleExtensiveStitching=").append(fixHorribleExtensiveStitching);
        sb.append(", fixHorribleUnionAllTypeA=").append(fixHorribleUnionAllTypeA);
        sb.append(", fixHorribleUnionAllTypeB=").append(fixHorribleUnionAllTypeB);
        sb.append(", fixHorribleUseOpenBits=").append(fixHorribleUseOpenBits);
        // The scripts are appended raw here, not through escapeGcode, so a null prints as null
        // instead of throwing as it would in toJson.
        sb.append(", startGcode='").append(startGcode).append('\'');
        sb.append(", endGcode='").append(endGcode).append('\'');
        sb.append('}');
        return sb.toString();
    }

    // =============================================================================================| Json Output
    public String toJson(){
        // Builds the text line by line with two-space indentation and returns a member of the form
        // "data":{...} followed by a newline, with no outer braces. The result is therefore a JSON
        // fragment that only parses once it sits inside an enclosing object.
        final StringBuilder builder = new StringBuilder();

        builder.append("  \"data\":{\n");
        // print_temperature always has four entries: the two extruder temperatures, then two
        // constant zeros written as int literals.
        builder.append("    \"print_temperature\":[\n");
        builder.append("      ").append(ext0Temperature).append(",\n");
        builder.append("      ").append(ext1Temperature).append(",\n");
        builder.append("      ").append(0).append(",\n");
        builder.append("      ").append(0).append("\n");
        builder.append("    ],\n");
        // filament_diameter uses the same four-slot layout; the defaults give 2.85, 0.0, 0, 0,
        // where the last two zeros print without a decimal point because they are int literals.
        builder.append("    \"filament_diameter\":[\n");
        builder.append("      ").append(filament0Diameter).append(",\n");
        builder.append("      ").append(filament1Diameter).append(",\n");
        builder.append("      ").append(0).append(",\n");
        builder.append("      ").append(0).append("\n");
        builder.append("    ],\n");
        // All four start_gcode slots carry the same text, so escapeGcode runs four times on the
        // one script; only the last entry omits the trailing comma.
        builder.append("    \"start_gcode\":[\n");
        builder.append("      \"").append(escapeGcode(startGcode)).append("\",\n");
        builder.append("      \"").append(escapeGcode(startGcode)).append("\",\n");
        builder.append("      \"").append(escapeGcode(startGcode)).append("\",\n");
        builder.append("      \"").append(escapeGcode(startGcode)).append("\"\n");
        builder.append("    ],\n");
        // end_gcode repeats the escaped end script in four slots, with the same comma rule as the
        // start script array.
        builder.append("    \"end_gcode\":[\n");
        builder.append("      \"").append(escapeGcode(endGcode)).append("\",\n");
        builder.append("      \"").append(escapeGcode(endGcode)).append("\",\n");
        builder.append("      \"").append(escapeGcode(endGcode)).append("\",\n");
        builder.append("      \"").append(escapeGcode(endGcode)).append("\"\n");
        builder.append("    ],\n");

        // From here the keys follow the alphabetical order of their JSON names, one per line, each
        // ending with a comma except the last; keeping that order makes a missing or duplicated
        // key easy to spot.
        builder.append("    \"bottom_layer_speed\":").append(bottomLayerSpeed).append(",\n");
        builder.append("    \"bottom_thickness\":").append(bottomThickness).append(",\n");
        builder.append("    \"brim_line_count\":").append(brimLineCount).append(",\n");
        builder.append("    \"cool_head_lift\":").append(coolHeadLift).append(",\n");
        builder.append("    \"cool_min_feedrate\":").append(coolMinFeedrate).append(",\n");
        builder.append("    \"cool_min_layer_time\":").append(coolMinLayerTime).append(",\n");
        builder.append("    \"fan_enabled\":").append(fanEnabled).append(",\n");
        builder.append("    \"fan_full_height\":").append(fanFullHeight).append(",\n");
        builder.append("    \"fan_speed\":").append(fanSpeed).append(",\n");
        builder.append("    \"fan_speed_max\":").append(fanSpeedMax).append(",\n");
        builder.append("    \"filament_flow\":").append(filamentFlow).append(",\n");
        builder.append("    \"fill_density\":").append(fillDensity).append(",\n");
        builder.append("    \"fill_overlap\":").append(fillOverlap).append(",\n");
        builder.append("    \"first_layer_width_factor\":").append(firstLayerWidthFactor).append(",\n");
        builder.append("    \"fix_horrible_extensive_stitching\":").append(fixHorribleExtensiveStitching).append(",\n");
        builder.append("    \"fix_horrible_union_all_type_a\":").append(fixHorribleUnionAllTypeA).append(",\n");
        builder.append("    \"fix_horrible_union_all_type_b\":").append(fixHorribleUnionAllTypeB).append(",\n");
        builder.append("    \"fix_horrible_use_open_bits\":").append(fixHorribleUseOpenBits).append(",\n");
        builder.append("    \"follow_surface\":").append(followSurface).append(",\n");
        builder.append("    \"infill_speed\":").append(infillSpeed).append(",\n");
        builder.append("    \"inner_shell_speed\":").append(innerShellSpeed).append(",\n");
        builder.append("    \"layer_height\":").append(layerHeight).append(",\n");
        builder.append("    \"object_sink\":").append(objectSink).append(",\n");
        builder.append("    \"ooze_shield\":").append(oozeShield).append(",\n");
        builder.append("    \"outer_shell_speed\":").append(outerShellSpeed).append(",\n");
        builder.append("    \"overlap_dual\":").append(overlapDual).append(",\n");
        // Written inside quotes with no escaping, so a value like none becomes
        // "platform_adhesion":"none".
        builder.append("    \"platform_adhesion\":\"").append(platformAdhesion).append("\",\n");
        // The bed temperature is written here, in alphabetical place under print_bed_temperature,
        // rather than next to the extruder temperature array.
        builder.append("    \"print_bed_temperature\":").append(bedTemperature).append(",\n");
        builder.append("    \"print_speed\":").append(printSpeed).append(",\n");
        builder.append("    \"raft_airgap\":").append(raftAirgap).append(",\n");
        builder.append("    \"raft_base_linewidth\":").append(raftBaseLineWidth).append(",\n");
        builder.append("    \"raft_base_thickness\":").append(raftBaseThickness).append(",\n");
        builder.append("    \"raft_interface_linewidth\":").append(raftInterfaceLineWidth).append(",\n");
        builder.append("    \"raft_interface_thickness\":").append(raftInterfaceThickness).append(",\n");
        builder.append("    \"raft_line_spacing\":").append(raftLineSpacing).append(",\n");
        builder.append("    \"raft_margin\":").append(raftMargin).append(",\n");
        builder.append("    \"raft_surface_layers\":").append(raftSurfaceLayer).append(",\n");
        builder.append("    \"retraction_amount\":").append(retractionAmount).append(",\n");
        // Example: retractionCombing off produces "retraction_combing":false, while the default
        // all produces "retraction_combing":"all". equals is called on the literal, so a null
        // field does not throw; it falls to the else branch.
        if ("off".equals(retractionCombing)){
            builder.append("    \"retraction_combing\":false,\n");
        } else {
            builder.append("    \"retraction_combing\":\"").append(retractionCombing).append("\",\n");
        }
        builder.append("    \"retraction_dual_amount\":").append(retractionDualAmount).append(",\n");
        builder.append("    \"retraction_enable\":").append(retractionEnable).append(",\n");
        builder.append("    \"retraction_hop\":").append(retractionHop).append(",\n");
        builder.append("    \"retraction_min_travel\":").append(retractionMinTravel).append(",\n");
        builder.append("    \"retraction_minimal_extrusion\":").append(retractionMinimalExtrusion).append(",\n");
        builder.append("    \"retraction_speed\":").append(retractionSpeed).append(",\n");
        builder.append("    \"skirt_gap\":").append(skirtGap).append(",\n");
        // skirtLineCount is a boolean, so this line writes true or false, never a number.
        builder.append("    \"skirt_line_count\":").append(skirtLineCount).append(",\n");
        builder.append("    \"skirt_minimal_length\":").append(skirtMinimalLength).append(",\n");
        builder.append("    \"solid_bottom\":").append(solidBottom).append(",\n");
        builder.append("    \"solid_layer_thickness\":").append(solidLayerThickness).append(",\n");
        builder.append("    \"solid_top\":").append(solidTop).append(",\n");
        builder.append("    \"spiralize\":").append(spiralize).append(",\n");
        builder.append("    \"support\":\"").append(support).append("\",\n");
        builder.append("    \"support_angle\":").append(supportAngle).append(",\n");
        builder.append("    \"support_dual_extrusion\":\"").append(supportDualExtrusion).append("\",\n");
        builder.append("    \"support_fill_rate\":").append(supportFillRate).append(",\n");
        builder.append("    \"support_type\":\"").append(supportType).append("\",\n");
        builder.append("    \"support_xy_distance\":").append(supportXYDistance).append(",\n");
        builder.append("    \"support_z_distance\":").append(supportZDistance).append(",\n");
        builder.append("    \"travel_speed\":").append(travelSpeed).append(",\n");
        builder.append("    \"wall_thickness\":").append(wallThickness).append(",\n");
        builder.append("    \"wipe_tower\":").append(wipeTower).append(",\n");
        // The final key has no trailing comma, as JSON requires; a new key appended after it has
        // to add a comma to this line and leave its own line without one.
        builder.append("    \"wipe_tower_volume\":").append(wipeTowerVolume).append("\n");
        // Closes only the data object; whatever surrounds the "data" member has to come from the
        // code that uses this string.
        builder.append("  }\n");

        return builder.toString();
    }

    // Escapes backslashes, quotes, line breaks and tabs so the gcode stays a valid JSON string
    private static String escapeGcode(String gcode) {
        // Backslashes are doubled first. If quotes were escaped first, the backslash each one
        // gains would then be doubled, turning a quote into two backslashes and a quote, which
        // ends the JSON string early. In the right order, G1 "x" becomes G1 \"x\", and each line
        // break becomes a backslash followed by n. A null argument throws a NullPointerException
        // on the first replace.
        return gcode.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
}
