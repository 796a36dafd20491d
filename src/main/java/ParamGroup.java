import java.util.Hashtable;

/**
 * One VOEvent <Group>: its name and its <Param> name/value pairs.
 */
public class ParamGroup {
    public String name = null;
    private Hashtable params = new Hashtable();

    public ParamGroup(String name) {
        this.name = name;
    }

    public void setParam(String paramName, String value) {
        params.put(paramName, value);
    }

    /**
     * @return The value of the named param, or `null' when the group lacks it.
     */
    public String getParam(String paramName) {
        return (String) params.get(paramName);
    }

    public String getParam(String paramName, String dflt) {
        return hasParam(paramName) ? getParam(paramName) : dflt;
    }

    public boolean hasParam(String paramName) {
        return params.containsKey(paramName);
    }
} // end of ParamGroup
