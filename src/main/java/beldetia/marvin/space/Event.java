/*
 * Carries a named event with a string value, an integer range, and optionally the AWT event or the
 * object it came from.
 */
package beldetia.marvin.space;

import java.awt.AWTEvent;

public class Event {
    private String eventIdentifier;
    private String eventValue;
    private int range = 1; // 3 when the event belongs to a component
    private AWTEvent event = null;
    private Object component = null;
    
    public Event(String event_id, String event_value) {
	this.eventIdentifier = event_id;
	this.eventValue = event_value;
    }
    
    public Event(String event_id, String event_value, int range) {
	this.eventIdentifier = event_id;
	this.eventValue = event_value;
	this.range = range;
    }
    
    public Event(AWTEvent event, String event_id, String event_value) {
	this.event = event;
	this.eventIdentifier = event_id;
	this.eventValue = event_value;
    }
    
    /**
     * Overload choice matters: an argument typed as AWTEvent, or a literal null, selects the
     * AWTEvent constructor and keeps range 1; any other object lands here and sets range 3.
     */
    public Event(Object comp, String event_id, String event_value) {
	this.component = comp;
	this.eventIdentifier = event_id;
	this.eventValue = event_value;
	this.range = 3;
    }
    
    public AWTEvent getEvent() {return event;}
    public Object getComponent() {return component;}
    public String getEventID () {return eventIdentifier;}
    public String getEventValue () {return eventValue;}
    public int getEventRange() {return range;}
} //end of class Event
