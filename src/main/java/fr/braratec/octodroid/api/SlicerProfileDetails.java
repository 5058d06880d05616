/*
 * Holds one slicer profile as mutable fields with built-in defaults and turns it into JSON text.
 * Values change through the setters, and only code in the same package can replace the two G-code
 * scripts. toJson reads every field and writes it under a snake_case key inside a "data" member.
 * It builds that text by hand with a StringBuilder, not through a JSON library, so key names,
 * quoting, ordering and commas are all fixed in that one method. No setter checks its argument, so
 * whatever is stored is exactly what toJson emits. toString lists the same fields in a readable
 * form.
 */
package fr.braratec.octodroid.api;

import org.json.JSONException;

/**
 * Only the implicit no-argument constructor exists, so every instance starts from the defaults
 * below. Instances are mutable and the class has no synchronization of its own.
 */
public class SlicerProfileDetails
{
    /**
     * Lengths such as layerHeight are held as double, and counts and temperatures as int. toJson
     * appends each value through StringBuilder.append, so a double prints with a decimal point
     * while an int prints bare: travelSpeed 150 is written 150.0, but fillDensity 20 stays 20.
     */
    private double layerHeight                = 0.1;
    private int fillDensity                   = 20;
    private int fillOverlap                   = 15;
    private double wallThickness              = 0.8;
    private double bottomThickness            = 0.3;
    private int bottomLayerSpeed              = 20;
    private int firstLayerWidthFactor         = 100;
    /**
     * ext0Temperature and ext1Temperature become the first two of the four print_temperature
     * entries in toJson. The last two entries are always written as 0, so only two extruder
     * temperatures come from this object.
     */
    private int ext0Temperature               = 210;
    private int ext1Temperature               = 0;
    private int bedTemperature                = 70;
    private int printSpeed                    = 50;
    /**
     * infillSpeed, innerShellSpeed and outerShellSpeed default to 0 and are written as 0 unless
     * set. This class gives the value 0 no special handling.
     */
    private int infillSpeed                   = 0;
    private int innerShellSpeed               = 0;
    private int outerShellSpeed               = 0;
    private double travelSpeed                = 150;
    /**
     * filament0Diameter and filament1Diameter fill the first two slots of the four-slot
     * filament_diameter array in toJson, in the same way as the two extruder temperatures.
     */
    private double filament0Diameter          = 2.85;
    private double filament1Diameter          = 0.0;
    private int filamentFlow                  = 100;
    /**
     * support, supportType, supportDualExtrusion and platformAdhesion are free-form strings. No
     * setter limits them to a set of values, and toJson wraps each in double quotes. A null field
     * therefore comes out as the quoted text "null" rather than a JSON null.
     */
    private String support                    = "none";
    private String supportType                = "lines";
    private int supportFillRate               = 15;
    private int supportAngle                  = 60;
    private double supportXYDistance          = 0.7;
    private double supportZDistance           = 0.15;
    private String supportDualExtrusion       = "both";
    private String platformAdhesion           = "none";
    private int brimLineCount                 = 20;
    private double raftBaseLineWidth          = 1.0;
    private double raftBaseThickness          = 0.3;
    private double raftAirgap                 = 0.22;
    private double raftInterfaceLineWidth     = 0.4;
    private double raftInterfaceThickness     = 0.27;
    private double raftLineSpacing            = 3.0;
    private double raftMargin                 = 5.0;
    private int raftSurfaceLayer              = 2;
    private boolean retractionEnable          = true;
    private double retractionAmount           = 4.5;
    private double retractionSpeed            = 40.0;
    private double retractionMinTravel        = 1.5;
    private double retractionMinimalExtrusion = 0.02;
    private double retractionHop              = 0.0;
    /**
     * This is the one string with a special case in toJson. The exact value off is written as the
     * JSON literal false, and any other value, including the default all, is written as a quoted
     * string.
     */
    private String retractionCombing          = "all";
    private double retractionDualAmount       = 16.5;
    private double objectSink                 = 0.0;
    private double overlapDual                = 0.15;
    private boolean fanEnabled                = true;
    private int fanSpeed                      = 100;
    private int fanSpeedMax                   = 100;
    private boolean coolHeadLift              = false;
    private double fanFullHeight              = 0.5;
    private int coolMinFeedrate               = 10;
    private int coolMinLayerTime              = 5;
    /**
     * skirtLineCount is a boolean, so toJson writes skirt_line_count as true or false, not as a
     * number.
     */
    private boolean skirtLineCount            = true;
    private int skirtMinimalLength            = 150;
    private double skirtGap                   = 3.0;
    private boolean solidTop                  = true;
    private boolean solidBottom               = true;
    private boolean oozeShield                = false;
    private double solidLayerThickness        = 0.6;
    private boolean wipeTower                 = false;
    private int wipeTowerVolume               = 15;
    private boolean followSurface             = false;
    private boolean spiralize                 = false;
    /**
     * Four fixHorrible flags are written under fix_horrible_* keys in toJson. Of the four, only
     * the union-all type A flag is on by default.
     */
    private boolean fixHorribleUnionAllTypeA        = true;
    private boolean fixHorribleUnionAllTypeB        = false;
    private boolean fixHorribleExtensiveStitching   = false;
    private boolean fixHorribleUseOpenBits          = false;


    /**
     * This is the default start script. Text in braces, such as {travel_speed}, stays literal text
     * in this class: neither toJson nor any setter fills it in. The leading newline and each
     * newline between commands reach toJson's output as \n escapes.
     */
    private String startGcode                 = "\n" +
            ";Basic settings: Layer height: {layer_height} Walls: {wall_thickness} " +
            "Fill: {fill_density}\n" +
            ";Print time: {print_time}\n" +
            ";Filament used: {filament_amount}m {filament_weight}g\n" +
            ";Filament cost: {filament_cost}\n" +
            ";M190 S{print_bed_temperature} ;Uncomment to add your own bed " +
            "temperature line\n" +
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

    /**
     * This default end script is handled like startGcode. toJson writes it four times into
     * end_gcode, and its closing ;{profile_string} line is kept as literal text here.
     */
    private String endGcode                   = "\n" +
            "M104 S0                     ;extruder heater off\n" +
            "M140 S0                     ;heated bed heater off (if you have it)\n" +
            "G91                                    ;relative positioning\n" +
            "G1 E-1 F300                            ;retract the filament a bit before lifting " +
            "the nozzle, to release some of the pressure\n" +
            "G1 Z+0.5 E-5 X-20 Y-20 F{travel_speed} ;move Z up a bit and retract filament even " +
            "more\n" +
            "G28 X0 Y0                              ;move X/Y to min endstops, so the head " +
            "is out of the way\n" +
            "M84                         ;steppers off\n" +
            "G90                         ;absolute positioning\n" +
            ";{profile_string}";


    public double getLayerHeight()
    {
        return layerHeight;
    }

    /**
     * No setter in this class checks its argument. A zero or negative height is stored and written
     * by toJson as given. A NaN or infinite double would come out as the bare words NaN or
     * Infinity.
     */
    public void setLayerHeight(double _layerHeight)
    {
        layerHeight = _layerHeight;
    }

    public int getFillDensity()
    {
        return fillDensity;
    }

    public void setFillDensity(int _fillDensity)
    {
        fillDensity = _fillDensity;
    }

    public int getFillOverlap()
    {
        return fillOverlap;
    }

    public void setFillOverlap(int _fillOverlap)
    {
        this.fillOverlap = _fillOverlap;
    }

    public double getWallThickness()
    {
        return wallThickness;
    }

    public void setWallThickness(double wallThickness)
    {
        this.wallThickness = wallThickness;
    }

    public int getBottomLayerSpeed()
    {
        return bottomLayerSpeed;
    }

    public void setBottomLayerSpeed(int bottomLayerSpeed)
    {
        this.bottomLayerSpeed = bottomLayerSpeed;
    }

    public double getBottomThickness()
    {
        return bottomThickness;
    }

    public void setBottomThickness(double bottomThickness)
    {
        this.bottomThickness = bottomThickness;
    }

    public int getFirstLayerWidthFactor()
    {
        return firstLayerWidthFactor;
    }

    public void setFirstLayerWidthFactor(int firstLayerWidthFactor)
    {
        this.firstLayerWidthFactor = firstLayerWidthFactor;
    }

    /**
     * This value is written under print_bed_temperature as a single number. Don't confuse it with
     * the print_temperature array, which holds the extruder values.
     */
    public int getBedTemperature()
    {
        return bedTemperature;
    }

    public void setBedTemperature(int bedTemperature)
    {
        this.bedTemperature = bedTemperature;
    }

    /**
     * This value fills index 0 of the print_temperature array in toJson.
     */
    public int getExt0Temperature()
    {
        return ext0Temperature;
    }

    public void setExt0Temperature(int ext0Temperature)
    {
        this.ext0Temperature = ext0Temperature;
    }

    /**
     * This value fills index 1 of print_temperature. The default 0 is written as 0, the same as
     * the two fixed slots after it.
     */
    public int getExt1Temperature()
    {
        return ext1Temperature;
    }

    public void setExt1Temperature(int ext1Temperature)
    {
        this.ext1Temperature = ext1Temperature;
    }

    /**
     * This value fills index 0 of filament_diameter in toJson. The default appears there as 2.85.
     */
    public double getFilament0Diameter()
    {
        return filament0Diameter;
    }

    public void setFilament0Diameter(double filament0Diameter)
    {
        this.filament0Diameter = filament0Diameter;
    }

    /**
     * This value fills index 1 of filament_diameter. The default appears there as 0.0, while the
     * two fixed slots after it print as 0.
     */
    public double getFilament1Diameter()
    {
        return filament1Diameter;
    }

    public void setFilament1Diameter(double filament1Diameter)
    {
        this.filament1Diameter = filament1Diameter;
    }

    public int getFilamentFlow()
    {
        return filamentFlow;
    }

    public void setFilamentFlow(int filamentFlow)
    {
        this.filamentFlow = filamentFlow;
    }

    public int getPrintSpeed()
    {
        return printSpeed;
    }

    public void setPrintSpeed(int printSpeed)
    {
        this.printSpeed = printSpeed;
    }

    public int getInfillSpeed()
    {
        return infillSpeed;
    }

    public void setInfillSpeed(int infillSpeed)
    {
        this.infillSpeed = infillSpeed;
    }

    public int getInnerShellSpeed()
    {
        return innerShellSpeed;
    }

    public void setInnerShellSpeed(int innerShellSpeed)
    {
        this.innerShellSpeed = innerShellSpeed;
    }

    public int getOuterShellSpeed()
    {
        return outerShellSpeed;
    }

    public void setOuterShellSpeed(int outerShellSpeed)
    {
        this.outerShellSpeed = outerShellSpeed;
    }

    /**
     * travelSpeed is held as double, unlike the other speeds. toJson therefore writes travel_speed
     * with a decimal point (150.0 by default), while print_speed is written as 50.
     */
    public double getTravelSpeed()
    {
        return travelSpeed;
    }

    public void setTravelSpeed(double travelSpeed)
    {
        this.travelSpeed = travelSpeed;
    }

    public double getObjectSink()
    {
        return objectSink;
    }

    public void setObjectSink(double objectSink)
    {
        this.objectSink = objectSink;
    }

    public boolean isOozeShield()
    {
        return oozeShield;
    }

    public void setOozeShield(boolean oozeShield)
    {
        this.oozeShield = oozeShield;
    }

    public double getOverlapDual()
    {
        return overlapDual;
    }

    public void setOverlapDual(double overlapDual)
    {
        this.overlapDual = overlapDual;
    }

    public boolean isFollowSurface()
    {
        return followSurface;
    }

    public void setFollowSurface(boolean followSurface)
    {
        this.followSurface = followSurface;
    }

    public boolean isSpiralize()
    {
        return spiralize;
    }

    public void setSpiralize(boolean spiralize)
    {
        this.spiralize = spiralize;
    }

    public String getPlatformAdhesion()
    {
        return platformAdhesion;
    }

    public void setPlatformAdhesion(String platformAdhesion)
    {
        this.platformAdhesion = platformAdhesion;
    }

    public String getSupport()
    {
        return support;
    }

    public void setSupport(String support)
    {
        this.support = support;
    }

    public String getSupportType()
    {
        return supportType;
    }

    public void setSupportType(String supportType)
    {
        this.supportType = supportType;
    }

    public int getSupportAngle()
    {
        return supportAngle;
    }

    public void setSupportAngle(int supportAngle)
    {
        this.supportAngle = supportAngle;
    }

    public int getSupportFillRate()
    {
        return supportFillRate;
    }

    public void setSupportFillRate(int supportFillRate)
    {
        this.supportFillRate = supportFillRate;
    }

    public String getSupportDualExtrusion()
    {
        return supportDualExtrusion;
    }

    public void setSupportDualExtrusion(String supportDualExtrusion)
    {
        this.supportDualExtrusion = supportDualExtrusion;
    }

    public double getSupportXYDistance()
    {
        return supportXYDistance;
    }

    public void setSupportXYDistance(double supportXYDistance)
    {
        this.supportXYDistance = supportXYDistance;
    }

    public double getSupportZDistance()
    {
        return supportZDistance;
    }

    public void setSupportZDistance(double supportZDistance)
    {
        this.supportZDistance = supportZDistance;
    }

    public int getBrimLineCount()
    {
        return brimLineCount;
    }

    public void setBrimLineCount(int brimLineCount)
    {
        this.brimLineCount = brimLineCount;
    }

    public double getRaftAirgap()
    {
        return raftAirgap;
    }

    public void setRaftAirgap(double raftAirgap)
    {
        this.raftAirgap = raftAirgap;
    }

    /**
     * The key toJson uses is raft_base_linewidth, with linewidth as one word. A search for
     * line_width will not find it.
     */
    public double getRaftBaseLineWidth()
    {
        return raftBaseLineWidth;
    }

    public void setRaftBaseLineWidth(double raftBaseLineWidth)
    {
        this.raftBaseLineWidth = raftBaseLineWidth;
    }

    public double getRaftBaseThickness()
    {
        return raftBaseThickness;
    }

    public void setRaftBaseThickness(double raftBaseThickness)
    {
        this.raftBaseThickness = raftBaseThickness;
    }

    /**
     * Like the base width, this is written as raft_interface_linewidth, with linewidth as one
     * word.
     */
    public double getRaftInterfaceLineWidth()
    {
        return raftInterfaceLineWidth;
    }

    public void setRaftInterfaceLineWidth(double raftInterfaceLineWidth)
    {
        this.raftInterfaceLineWidth = raftInterfaceLineWidth;
    }

    public double getRaftInterfaceThickness()
    {
        return raftInterfaceThickness;
    }

    public void setRaftInterfaceThickness(double raftInterfaceThickness)
    {
        this.raftInterfaceThickness = raftInterfaceThickness;
    }

    public double getRaftLineSpacing()
    {
        return raftLineSpacing;
    }

    public void setRaftLineSpacing(double raftLineSpacing)
    {
        this.raftLineSpacing = raftLineSpacing;
    }

    public double getRaftMargin()
    {
        return raftMargin;
    }

    public void setRaftMargin(double raftMargin)
    {
        this.raftMargin = raftMargin;
    }

    /**
     * This value is written under the plural key raft_surface_layers, although the field name is
     * singular.
     */
    public int getRaftSurfaceLayer()
    {
        return raftSurfaceLayer;
    }

    public void setRaftSurfaceLayer(int raftSurfaceLayer)
    {
        this.raftSurfaceLayer = raftSurfaceLayer;
    }

    public boolean isRetractionEnable()
    {
        return retractionEnable;
    }

    public void setRetractionEnable(boolean retractionEnable)
    {
        this.retractionEnable = retractionEnable;
    }

    public double getRetractionAmount()
    {
        return retractionAmount;
    }

    public void setRetractionAmount(double retractionAmount)
    {
        this.retractionAmount = retractionAmount;
    }

    public String getRetractionCombing()
    {
        return retractionCombing;
    }

    /**
     * Only the exact lowercase string off makes toJson write false. The check uses String.equals,
     * which is case-sensitive, so Off or OFF are written as quoted strings like any other value.
     */
    public void setRetractionCombing(String retractionCombing)
    {
        this.retractionCombing = retractionCombing;
    }

    public double getRetractionDualAmount()
    {
        return retractionDualAmount;
    }

    public void setRetractionDualAmount(double retractionDualAmount)
    {
        this.retractionDualAmount = retractionDualAmount;
    }

    public double getRetractionHop()
    {
        return retractionHop;
    }

    public void setRetractionHop(double retractionHop)
    {
        this.retractionHop = retractionHop;
    }

    public double getRetractionMinTravel()
    {
        return retractionMinTravel;
    }

    public void setRetractionMinTravel(double retractionMinTravel)
    {
        this.retractionMinTravel = retractionMinTravel;
    }

    public double getRetractionMinimalExtrusion()
    {
        return retractionMinimalExtrusion;
    }

    public void setRetractionMinimalExtrusion(double retractionMinimalExtrusion)
    {
        this.retractionMinimalExtrusion = retractionMinimalExtrusion;
    }

    public double getRetractionSpeed()
    {
        return retractionSpeed;
    }

    public void setRetractionSpeed(double retractionSpeed)
    {
        this.retractionSpeed = retractionSpeed;
    }

    public double getSkirtGap()
    {
        return skirtGap;
    }

    public void setSkirtGap(double skirtGap)
    {
        this.skirtGap = skirtGap;
    }

    public boolean isSkirtLineCount()
    {
        return skirtLineCount;
    }

    /**
     * This flag is stored as a boolean and reaches toJson's skirt_line_count key as true or false.
     */
    public void setSkirtLineCount(boolean skirtLineCount)
    {
        this.skirtLineCount = skirtLineCount;
    }

    public int getSkirtMinimalLength()
    {
        return skirtMinimalLength;
    }

    public void setSkirtMinimalLength(int skirtMinimalLength)
    {
        this.skirtMinimalLength = skirtMinimalLength;
    }

    public boolean isSolidTop()
    {
        return solidTop;
    }

    public void setSolidTop(boolean solidTop)
    {
        this.solidTop = solidTop;
    }

    public boolean isSolidBottom()
    {
        return solidBottom;
    }

    public void setSolidBottom(boolean solidBottom)
    {
        this.solidBottom = solidBottom;
    }

    public double getSolidLayerThickness()
    {
        return solidLayerThickness;
    }

    public void setSolidLayerThickness(double solidLayerThickness)
    {
        this.solidLayerThickness = solidLayerThickness;
    }

    public boolean isFanEnabled()
    {
        return fanEnabled;
    }

    public void setFanEnabled(boolean fanEnabled)
    {
        this.fanEnabled = fanEnabled;
    }

    public double getFanFullHeight()
    {
        return fanFullHeight;
    }

    public void setFanFullHeight(double fanFullHeight)
    {
        this.fanFullHeight = fanFullHeight;
    }

    public int getFanSpeed()
    {
        return fanSpeed;
    }

    public void setFanSpeed(int fanSpeed)
    {
        this.fanSpeed = fanSpeed;
    }

    public int getFanSpeedMax()
    {
        return fanSpeedMax;
    }

    public void setFanSpeedMax(int fanSpeedMax)
    {
        this.fanSpeedMax = fanSpeedMax;
    }

    public boolean isCoolHeadLift()
    {
        return coolHeadLift;
    }

    public void setCoolHeadLift(boolean coolHeadLift)
    {
        this.coolHeadLift = coolHeadLift;
    }

    public int getCoolMinFeedrate()
    {
        return coolMinFeedrate;
    }

    public void setCoolMinFeedrate(int coolMinFeedrate)
    {
        this.coolMinFeedrate = coolMinFeedrate;
    }

    public int getCoolMinLayerTime()
    {
        return coolMinLayerTime;
    }

    public void setCoolMinLayerTime(int coolMinLayerTime)
    {
        this.coolMinLayerTime = coolMinLayerTime;
    }

    public boolean isWipeTower()
    {
        return wipeTower;
    }

    public void setWipeTower(boolean wipeTower)
    {
        this.wipeTower = wipeTower;
    }

    /**
     * Its key, wipe_tower_volume, is the last entry in toJson's data object, so that line carries
     * no trailing comma.
     */
    public int getWipeTowerVolume()
    {
        return wipeTowerVolume;
    }

    public void setWipeTowerVolume(int wipeTowerVolume)
    {
        this.wipeTowerVolume = wipeTowerVolume;
    }

    /**
     * The four fix_horrible keys sit between first_layer_width_factor and follow_surface in
     * toJson's alphabetical run of scalar entries.
     */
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

    /**
     * This returns the stored script with real newline characters. The \n escaping happens only
     * inside toJson.
     */
    public String getStartGcode()
    {
        return startGcode;
    }

    /**
     * Package-private, so only code in fr.braratec.octodroid.api can replace the start script. A
     * null script makes toJson throw NullPointerException when it calls replace.
     */
    void setStartGcode(String startGcode)
    {
        this.startGcode = startGcode;
    }

    public String getEndGcode()
    {
        return endGcode;
    }

    /**
     * This setter is package-private, like setStartGcode. A null end script makes toJson throw
     * NullPointerException at the first end_gcode entry. The start_gcode entries have already been
     * appended by then, but the half-built builder is discarded and nothing is returned.
     */
    void setEndGcode(String endGcode)
    {
        this.endGcode = endGcode;
    }

    /**
     * Lists every field by name. String fields are wrapped in single quotes, and a null string
     * prints as null between those quotes instead of throwing. The G-code scripts are included raw
     * with their newlines, so with the defaults the result spans many lines.
     */
    @Override
    public String toString() {
        return "SlicerProfileDetails{" +
                "layerHeight=" + layerHeight +
                ", fillDensity=" + fillDensity +
                ", fillOverlap=" + fillOverlap +
                ", wallThickness=" + wallThickness +
                ", bottomLayerSpeed=" + bottomLayerSpeed +
                ", bottomThickness=" + bottomThickness +
                ", firstLayerWidthFactor=" + firstLayerWidthFactor +
                ", bedTemperature=" + bedTemperature +
                ", ext0Temperature=" + ext0Temperature +
                ", ext1Temperature=" + ext1Temperature +
                ", filament0Diameter=" + filament0Diameter +
                ", filament1Diameter=" + filament1Diameter +
                ", filamentFlow=" + filamentFlow +
                ", printSpeed=" + printSpeed +
                ", infillSpeed=" + infillSpeed +
                ", innerShellSpeed=" + innerShellSpeed +
                ", outerShellSpeed=" + outerShellSpeed +
                ", travelSpeed=" + travelSpeed +
                ", objectSink=" + objectSink +
                ", oozeShield=" + oozeShield +
                ", overlapDual=" + overlapDual +
                ", followSurface=" + followSurface +
                ", spiralize=" + spiralize +
                ", platformAdhesion='" + platformAdhesion + '\'' +
                ", support='" + support + '\'' +
                ", supportType='" + supportType + '\'' +
                ", supportAngle=" + supportAngle +
                ", supportFillRate=" + supportFillRate +
                ", supportDualExtrusion='" + supportDualExtrusion + '\'' +
                ", supportXYDistance=" + supportXYDistance +
                ", supportZDistance=" + supportZDistance +
                ", brimLineCount=" + brimLineCount +
                ", raftAirgap=" + raftAirgap +
                ", raftBaseLineWidth=" + raftBaseLineWidth +
                ", raftBaseThickness=" + raftBaseThickness +
                ", raftInterfaceLineWidth=" + raftInterfaceLineWidth +
                ", raftInterfaceThickness=" + raftInterfaceThickness +
                ", raftLineSpacing=" + raftLineSpacing +
                ", raftMargin=" + raftMargin +
                ", raftSurfaceLayer=" + raftSurfaceLayer +
                ", retractionEnable=" + retractionEnable +
                ", retractionAmount=" + retractionAmount +
                ", retractionCombing='" + retractionCombing + '\'' +
                ", retractionDualAmount=" + retractionDualAmount +
                ", retractionHop=" + retractionHop +
                ", retractionMinTravel=" + retractionMinTravel +
                ", retractionMinimalExtrusion=" + retractionMinimalExtrusion +
                ", retractionSpeed=" + retractionSpeed +
                ", skirtGap=" + skirtGap +
                ", skirtLineCount=" + skirtLineCount +
                ", skirtMinimalLength=" + skirtMinimalLength +
                ", solidTop=" + solidTop +
                ", solidBottom=" + solidBottom +
                ", solidLayerThickness=" + solidLayerThickness +
                ", fanEnabled=" + fanEnabled +
                ", fanFullHeight=" + fanFullHeight +
                ", fanSpeed=" + fanSpeed +
                ", fanSpeedMax=" + fanSpeedMax +
                ", coolHeadLift=" + coolHeadLift +
                ", coolMinFeedrate=" + coolMinFeedrate +
                ", coolMinLayerTime=" + coolMinLayerTime +
                ", wipeTower=" + wipeTower +
                ", wipeTowerVolume=" + wipeTowerVolume +
                ", fixHorribleExtensiveStitching=" + fixHorribleExtensiveStitching +
                ", fixHorribleUnionAllTypeA=" + fixHorribleUnionAllTypeA +
                ", fixHorribleUnionAllTypeB=" + fixHorribleUnionAllTypeB +
                ", fixHorribleUseOpenBits=" + fixHorribleUseOpenBits +
                ", startGcode='" + startGcode + '\'' +
                ", endGcode='" + endGcode + '\'' +
                '}';
    }

    /**
     * Builds the profile as indented text: a "data" key whose object holds two four-slot number
     * arrays, then two four-copy script arrays, then one scalar entry per remaining field. The
     * result is a single member, not a whole document. It starts with the key and has no outer
     * braces, so it parses as JSON only once placed inside an enclosing object.
     */
    String toJson() throws JSONException
    {
        // Each append chain writes one line: indentation, quoted key, colon, value, then a comma
        // unless the entry is the last in its array or object. The two- and four-space prefixes
        // only shape the layout and mean nothing to a JSON parser.
        StringBuilder result = new StringBuilder();
        result.append("  ").append("\"").append("data").append("\"").append(":").append("{").append("\n");
        // Only the first two of the four slots come from fields. With the defaults the array reads
        // 210, 0, 0, 0.
        result.append("    ").append("\"").append("print_temperature").append("\"").append(":").append("[").append("\n");
        result.append("      ").append(ext0Temperature).append(",").append("\n");
        result.append("      ").append(ext1Temperature).append(",").append("\n");
        result.append("      ").append(0).append(",").append("\n");
        result.append("      ").append(0).append("\n");
        result.append("    ").append("]").append(",").append("\n");
        // This uses the same four-slot layout. With the defaults it reads 2.85, 0.0, 0, 0: the
        // field values print as doubles and the fixed slots as the int 0.
        result.append("    ").append("\"").append("filament_diameter").append("\"").append(":").append("[").append("\n");
        result.append("      ").append(filament0Diameter).append(",").append("\n");
        result.append("      ").append(filament1Diameter).append(",").append("\n");
        result.append("      ").append(0).append(",").append("\n");
        result.append("      ").append(0).append("\n");
        result.append("    ").append("]").append(",").append("\n");
        // The same start script fills all four slots, so one stored script stands for every slot.
        result.append("    ").append("\"").append("start_gcode").append("\"").append(":").append("[").append("\n");
        // replace swaps each real newline for a backslash followed by n, which a JSON parser turns
        // back into a newline. Without it, the string literal would break across lines. For
        // example, a script holding G21, a newline and G90 is written as G21, backslash, n, G90
        // inside the quotes.
        result.append("      ").append("\"").append(startGcode.replace("\n", "\\n")).append("\"").append(",").append("\n");
        result.append("      ").append("\"").append(startGcode.replace("\n", "\\n")).append("\"").append(",").append("\n");
        result.append("      ").append("\"").append(startGcode.replace("\n", "\\n")).append("\"").append(",").append("\n");
        // The fourth entry has no trailing comma, because JSON does not allow a comma before the
        // closing bracket.
        result.append("      ").append("\"").append(startGcode.replace("\n", "\\n")).append("\"").append("\n");
        result.append("    ").append("]").append(",").append("\n");
        // end_gcode repeats the start_gcode pattern: four copies of endGcode, each with its
        // newlines escaped the same way.
        result.append("    ").append("\"").append("end_gcode").append("\"").append(":").append("[").append("\n");
        result.append("      ").append("\"").append(endGcode.replace("\n", "\\n")).append("\"").append(",").append("\n");
        result.append("      ").append("\"").append(endGcode.replace("\n", "\\n")).append("\"").append(",").append("\n");
        result.append("      ").append("\"").append(endGcode.replace("\n", "\\n")).append("\"").append(",").append("\n");
        result.append("      ").append("\"").append(endGcode.replace("\n", "\\n")).append("\"").append("\n");
        result.append("    ").append("]").append(",").append("\n");
        // From here on there is one line per scalar field, sorted alphabetically by key. Numbers
        // are appended unquoted, so with the default 20 this line reads "bottom_layer_speed":20.
        result.append("    ").append("\"").append("bottom_layer_speed").append("\"").append(":").append(bottomLayerSpeed).append(",").append("\n");
        result.append("    ").append("\"").append("bottom_thickness").append("\"").append(":").append(bottomThickness).append(",").append("\n");
        result.append("    ").append("\"").append("brim_line_count").append("\"").append(":").append(brimLineCount).append(",").append("\n");
        // Booleans go through StringBuilder.append(boolean), which writes the bare words true and
        // false that JSON expects.
        result.append("    ").append("\"").append("cool_head_lift").append("\"").append(":").append(coolHeadLift).append(",").append("\n");
        result.append("    ").append("\"").append("cool_min_feedrate").append("\"").append(":").append(coolMinFeedrate).append(",").append("\n");
        result.append("    ").append("\"").append("cool_min_layer_time").append("\"").append(":").append(coolMinLayerTime).append(",").append("\n");
        result.append("    ").append("\"").append("fan_enabled").append("\"").append(":").append(fanEnabled).append(",").append("\n");
        result.append("    ").append("\"").append("fan_full_height").append("\"").append(":").append(fanFullHeight).append(",").append("\n");
        result.append("    ").append("\"").append("fan_speed").append("\"").append(":").append(fanSpeed).append(",").append("\n");
        result.append("    ").append("\"").append("fan_speed_max").append("\"").append(":").append(fanSpeedMax).append(",").append("\n");
        result.append("    ").append("\"").append("filament_flow").append("\"").append(":").append(filamentFlow).append(",").append("\n");
        result.append("    ").append("\"").append("fill_density").append("\"").append(":").append(fillDensity).append(",").append("\n");
        result.append("    ").append("\"").append("fill_overlap").append("\"").append(":").append(fillOverlap).append(",").append("\n");
        result.append("    ").append("\"").append("first_layer_width_factor").append("\"").append(":").append(firstLayerWidthFactor).append(",").append("\n");
        result.append("    ").append("\"").append("fix_horrible_extensive_stitching").append("\"").append(":").append(fixHorribleExtensiveStitching).append(",").append("\n");
        result.append("    ").append("\"").append("fix_horrible_union_all_type_a").append("\"").append(":").append(fixHorribleUnionAllTypeA).append(",").append("\n");
        result.append("    ").append("\"").append("fix_horrible_union_all_type_b").append("\"").append(":").append(fixHorribleUnionAllTypeB).append(",").append("\n");
        result.append("    ").append("\"").append("fix_horrible_use_open_bits").append("\"").append(":").append(fixHorribleUseOpenBits).append(",").append("\n");
        result.append("    ").append("\"").append("follow_surface").append("\"").append(":").append(followSurface).append(",").append("\n");
        result.append("    ").append("\"").append("infill_speed").append("\"").append(":").append(infillSpeed).append(",").append("\n");
        result.append("    ").append("\"").append("inner_shell_speed").append("\"").append(":").append(innerShellSpeed).append(",").append("\n");
        result.append("    ").append("\"").append("layer_height").append("\"").append(":").append(layerHeight).append(",").append("\n");
        result.append("    ").append("\"").append("object_sink").append("\"").append(":").append(objectSink).append(",").append("\n");
        result.append("    ").append("\"").append("ooze_shield").append("\"").append(":").append(oozeShield).append(",").append("\n");
        result.append("    ").append("\"").append("outer_shell_speed").append("\"").append(":").append(outerShellSpeed).append(",").append("\n");
        result.append("    ").append("\"").append("overlap_dual").append("\"").append(":").append(overlapDual).append(",").append("\n");
        // String fields are the only scalar values wrapped in double quotes. With the default none
        // this line reads "platform_adhesion":"none".
        result.append("    ").append("\"").append("platform_adhesion").append("\"").append(":").append("\"").append(platformAdhesion).append("\"").append(",").append("\n");
        // The key is print_bed_temperature, not a name built from the field's own name, so grep
        // for the key when tracing the bed value.
        result.append("    ").append("\"").append("print_bed_temperature").append("\"").append(":").append(bedTemperature).append(",").append("\n");
        result.append("    ").append("\"").append("print_speed").append("\"").append(":").append(printSpeed).append(",").append("\n");
        result.append("    ").append("\"").append("raft_airgap").append("\"").append(":").append(raftAirgap).append(",").append("\n");
        result.append("    ").append("\"").append("raft_base_linewidth").append("\"").append(":").append(raftBaseLineWidth).append(",").append("\n");
        result.append("    ").append("\"").append("raft_base_thickness").append("\"").append(":").append(raftBaseThickness).append(",").append("\n");
        result.append("    ").append("\"").append("raft_interface_linewidth").append("\"").append(":").append(raftInterfaceLineWidth).append(",").append("\n");
        result.append("    ").append("\"").append("raft_interface_thickness").append("\"").append(":").append(raftInterfaceThickness).append(",").append("\n");
        result.append("    ").append("\"").append("raft_line_spacing").append("\"").append(":").append(raftLineSpacing).append(",").append("\n");
        result.append("    ").append("\"").append("raft_margin").append("\"").append(":").append(raftMargin).append(",").append("\n");
        // The key is written in the plural, raft_surface_layers, while the field and its accessors
        // use the singular.
        result.append("    ").append("\"").append("raft_surface_layers").append("\"").append(":").append(raftSurfaceLayer).append(",").append("\n");
        result.append("    ").append("\"").append("retraction_amount").append("\"").append(":").append(retractionAmount).append(",").append("\n");
        // Here the combing value chooses the form of the entry. The default all gives
        // "retraction_combing":"all", and the value off gives "retraction_combing":false. A null
        // field fails the equals test and goes to the quoted branch.
        if ("off".equals(retractionCombing))
        {
            // Writes the unquoted JSON literal false in place of the word off.
            result.append("    ").append("\"").append("retraction_combing").append("\"").append(":").append(false).append(",").append("\n");
        }
        else
        {
            // Every other value, null included, is quoted. A null field therefore becomes the text
            // "null" in quotes.
            result.append("    ").append("\"").append("retraction_combing").append("\"").append(":").append("\"").append(retractionCombing).append("\"").append(",").append("\n");
        }
        result.append("    ").append("\"").append("retraction_dual_amount").append("\"").append(":").append(retractionDualAmount).append(",").append("\n");
        result.append("    ").append("\"").append("retraction_enable").append("\"").append(":").append(retractionEnable).append(",").append("\n");
        result.append("    ").append("\"").append("retraction_hop").append("\"").append(":").append(retractionHop).append(",").append("\n");
        result.append("    ").append("\"").append("retraction_min_travel").append("\"").append(":").append(retractionMinTravel).append(",").append("\n");
        result.append("    ").append("\"").append("retraction_minimal_extrusion").append("\"").append(":").append(retractionMinimalExtrusion).append(",").append("\n");
        result.append("    ").append("\"").append("retraction_speed").append("\"").append(":").append(retractionSpeed).append(",").append("\n");
        result.append("    ").append("\"").append("skirt_gap").append("\"").append(":").append(skirtGap).append(",").append("\n");
        // skirtLineCount is a boolean, so this line carries true or false. With the default it
        // reads "skirt_line_count":true.
        result.append("    ").append("\"").append("skirt_line_count").append("\"").append(":").append(skirtLineCount).append(",").append("\n");
        result.append("    ").append("\"").append("skirt_minimal_length").append("\"").append(":").append(skirtMinimalLength).append(",").append("\n");
        result.append("    ").append("\"").append("solid_bottom").append("\"").append(":").append(solidBottom).append(",").append("\n");
        result.append("    ").append("\"").append("solid_layer_thickness").append("\"").append(":").append(solidLayerThickness).append(",").append("\n");
        result.append("    ").append("\"").append("solid_top").append("\"").append(":").append(solidTop).append(",").append("\n");
        result.append("    ").append("\"").append("spiralize").append("\"").append(":").append(spiralize).append(",").append("\n");
        // support is quoted like every other string field. With the default the line reads
        // "support":"none".
        result.append("    ").append("\"").append("support").append("\"").append(":").append("\"").append(support).append("\"").append(",").append("\n");
        result.append("    ").append("\"").append("support_angle").append("\"").append(":").append(supportAngle).append(",").append("\n");
        result.append("    ").append("\"").append("support_dual_extrusion").append("\"").append(":").append("\"").append(supportDualExtrusion).append("\"").append(",").append("\n");
        result.append("    ").append("\"").append("support_fill_rate").append("\"").append(":").append(supportFillRate).append(",").append("\n");
        result.append("    ").append("\"").append("support_type").append("\"").append(":").append("\"").append(supportType).append("\"").append(",").append("\n");
        result.append("    ").append("\"").append("support_xy_distance").append("\"").append(":").append(supportXYDistance).append(",").append("\n");
        result.append("    ").append("\"").append("support_z_distance").append("\"").append(":").append(supportZDistance).append(",").append("\n");
        result.append("    ").append("\"").append("travel_speed").append("\"").append(":").append(travelSpeed).append(",").append("\n");
        result.append("    ").append("\"").append("wall_thickness").append("\"").append(":").append(wallThickness).append(",").append("\n");
        result.append("    ").append("\"").append("wipe_tower").append("\"").append(":").append(wipeTower).append(",").append("\n");
        // This final entry has no trailing comma. A key added after it must first give this line
        // its comma, or the data object will not parse.
        result.append("    ").append("\"").append("wipe_tower_volume").append("\"").append(":").append(wipeTowerVolume).append("\n");
        // Closes the data object and ends with a newline. The closing brace of any enclosing
        // object is not written here.
        result.append("  ").append("}").append("\n");
        // Each call builds a new string and leaves the fields untouched, so toJson can be called
        // again after further setter calls to get the updated text.
        return result.toString();
    }
}
