package client;

// One device of the three-tank system: its run flag (pumps, valves) and its level text (tanks).
public class Machine {
    private boolean run = false;
    // "0" matches the screen's initial "0 %"
    private String value = "0";

    public void setRun(boolean run) {
        this.run = run;
    }

    public boolean getRun() {
        return run;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
