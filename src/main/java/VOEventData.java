import java.util.Date;
import java.util.Vector;

/* -----------------------------------------------------------------------------

VOEventData is a simple container class. It holds a bunch of data which is
typically identified with a VOEvent packet (or other event/citation packet).

----------------------------------------------------------------------------- */

public class VOEventData implements Comparable {

//----------------------------------------------------------------------------- 
// Publically accessable constants.
//----------------------------------------------------------------------------- 

	public static final int ANY_EVENT = -1;
	/**
	 * These role codes are what roleType returns and what roleString accepts.
	 */
	public static final int OBSERVATION_EVENT = 0;
	public static final int PLANNING_EVENT = 1;
	public static final int CITATION_EVENT = 2;
	public static final int UTILITY_EVENT = 1000;
	public static final int TEST_EVENT = 10000;

	/**
	 * The citation codes reuse the values 0 to 2, so a citation code and a role code cannot be
	 * told apart by value alone.
	 */
	public static final int FOLLOWUP_CITATION = 0;
	public static final int SUPERSEDES_CITATION = 1;
	public static final int RETRACTION_CITATION = 2;

    /**
     * Matching ignores case and accepts either the name or its numeric string, so "Prediction" and
     * "1" both give PLANNING_EVENT. Null, blank or unrecognized input gives ANY_EVENT.
     */
    public static int roleType (String role) {
        if (role == null || role.matches("^\\s*$"))
            return VOEventData.ANY_EVENT;
        else if ((role.equalsIgnoreCase("prediction") || (role.equalsIgnoreCase("1"))))
            return VOEventData.PLANNING_EVENT;
        else if ((role.equalsIgnoreCase("observation") || (role.equalsIgnoreCase("0"))))
            return VOEventData.OBSERVATION_EVENT;
        else if ((role.equalsIgnoreCase("citation") || (role.equalsIgnoreCase("2"))))
            return VOEventData.CITATION_EVENT;
        else if ((role.equalsIgnoreCase("utility") || (role.equalsIgnoreCase("1000"))))
            return VOEventData.UTILITY_EVENT;
        else if ((role.equalsIgnoreCase("test") || (role.equalsIgnoreCase("10000"))))
            return VOEventData.TEST_EVENT;
        else
            return VOEventData.ANY_EVENT;
    }

    /**
     * This is the reverse of roleType, so roleString(roleType("OBSERVATION")) is "observation".
     * ANY_EVENT and any other value give "(unknown)".
     */
    public static String roleString (int role) {
        if (role == VOEventData.OBSERVATION_EVENT)
            return "observation";
        else if (role == VOEventData.CITATION_EVENT)
            return "citation";
        else if (role == VOEventData.PLANNING_EVENT)
            return "prediction";
        else if (role == VOEventData.UTILITY_EVENT)
            return "utility";
        else if (role == VOEventData.TEST_EVENT)
            return "test";
        else
            return "(unknown)";
    }

    /**
     * Unlike roleType, only the names are accepted here; "1" gives ANY_EVENT.
     */
    public static int citationType (String cite) {
        if (cite == null || cite.matches("^\\s*$"))
            return VOEventData.ANY_EVENT;
        else if (cite.equalsIgnoreCase("followup"))
            return VOEventData.FOLLOWUP_CITATION;
        else if (cite.equalsIgnoreCase("supersedes"))
            return VOEventData.SUPERSEDES_CITATION;
        else if (cite.equalsIgnoreCase("retraction"))
            return VOEventData.RETRACTION_CITATION;
        else
            return VOEventData.ANY_EVENT;
    }

//----------------------------------------------------------------------------- 
// Publically accessable vars.
//----------------------------------------------------------------------------- 

	public String		role 				= null;

	public String		eventId				= null;
	public String		eventVersion		= null;
	public String		obsId				= null;
	public String		obsNum				= null;
	public String		uModes				= null;
	public String		waveIds				= null;
	public String		wavelengths			= null;
	/**
	 * ANY_EVENT means no event type has been set.
	 */
	public int			eventType			= ANY_EVENT;

	public String		progVer				= null;
	public String		progNumber			= null;	
	public String		jopId				= null;
	public String		publisherId			= null;

	public String		dateStr				= null;
	public Date			date				= null;


	public String		contactName 		= null;
	public String		contactInstitution	= null;
	public String		contactUri 		= null;
	public String		contactAddress		= null;
	public String		contactTelephone	= null;
	public String		contactEmail		= null;

	public String		observatory			= null;
	public String		telescope			= null;
	public String		instrument			= null;
	public String		tohbans				= null;
	public String		planners			= null;
	public String		observers			= null;

	public String		obsTitle			= null;		// Observation title
	public String		concept				= null;
	public String       goal                = null;
	public String		purpose			    = null;

	public String		sciObjectives		= null;
	public String		objects				= null;
	public String		noaaNum				= null;

	public String		jop					= null;
	public String		joinSb				= null;

	public String		targets				= null;
	public String		parentUrl			= null;
	public String		coordinateSystem	= null;

	public String		startTimeStr		= null;
	public String		stopTimeStr			= null;
	public Date			startTime			= null;
	public Date			stopTime			= null;
	public Date			receiptTime			= null;

	public String		position2D			= null;
	public String		units2D				= null;


	public String		cadences			= null;
	public float		posX				= 0;			// The average position coords
	public float		posY				= 0;
	public float		xCen				= 0;			// The average third and fourth axis values (may be sapceCraft).
	public float		yCen				= 0;
	public float		xFov				= 0;			// Stored as full width in arcseconds.
	public float		yFov				= 0;
	public float		bboxLlX				= 0;
	public float		bboxLlY				= 0;
	public float		bboxUrX				= 0;
	public float		bboxUrY				= 0;
	public float		ranking				= 0;			// Useful for searches...
	public String		minCadence			= null;		// Stored in seconds.
	public String		maxCadence			= null;		// Stored in seconds.
	public int			minImages			= -1;			// Minimum number of images expected for this packets view. -1==unset.
	public int			maxImages			= -1;			// Maximum number of images expected for this packets view. -1==unset.
	public int			viewCount			= 0;			// Useful for displaying hit counts long side images.

	public String		xml					= null;

	public Vector 		groups 			= null;			// Vector of ParamGroup's.
	public Vector 		citations 		= null;			// Vector of CitationInfo's.
	public Vector 		references 		= null;			// Vector of ReferenceInfo's.

	public String		category			= null;	// Cat for saving in grouping op.
	public String		catalogLink			= null;	// Link for saving in grouping op.

	public String		note				= null;

	/**
	 * The description starts as an empty string, not null, so it can be appended to directly.
	 */
	public String		description			= "";
	/**
	 * Both constructors create empty vectors, so callers can add groups, citations and references
	 * without null checks.
	 */
	public VOEventData () {

		groups 			= new Vector();
		citations 		= new Vector();
		references		= new Vector();
		description		= "";
	}

	public VOEventData (String id) {
		eventId			= id;
		groups 			= new Vector();
		citations 		= new Vector();
		references		= new Vector();
		description		= "";
	}
	
	

//----------------------------------------------------------------------------- 
// Comparable interface
//
// For sorting, packets are ordered by start time, latest first.
// A null argument compares as equal.
//----------------------------------------------------------------------------- 
	public int compareTo (Object o) {
		// An argument that is not a VOEventData throws ClassCastException here.
		VOEventData infoObj2 = (VOEventData)o;
		if (this == null || infoObj2 == null) return 0;

		// The operands are reversed to get the latest-first order. Both startTimes must be
		// non-null. Equal times return 0, so a stable sort keeps their input order.
		return infoObj2.startTime.compareTo(this.startTime);	
	}
}
