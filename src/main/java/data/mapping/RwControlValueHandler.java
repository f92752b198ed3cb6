package data.mapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listet alle Controler einer Lok auf, die Anhand ihres Namens auch Funktion zugeordnet werden.
 * 
 *
 */
public class RwControlValueHandler {
	
	/**
	 * String.split takes a regex; "::" has no special characters, and trailing empty names are
	 * dropped.
	 */
	private final String SEPARATOR = "::";
	
	private List<String> controlValues;

	public RwControlValueHandler() {
		controlValues = new ArrayList<>();
	}
	
	public RwControlValueHandler(String ctrlValList) {
		// Builds the list; a null argument throws NullPointerException.
		setControlValueData(ctrlValList);
	}
	
	/**
	 * Setzt die Liste der verfuegebaren Control Namen.
	 * 
	 * Dies bildet dann die Datengrundlage der Funktionsmappings.
	 * Es werden einfach per "::" getrennte Namen abgespeichert.
	 * 
	 * Die Id eines Controls ist der Index seines Namens in der Liste.
	 * 
	 * 
	 * 
	 * @param ctrlValList derzeitig verfuegbare Controls als String
	 * 
	 */
	public void setControlValueData(String ctrlValList) {
		
		controlValues = new ArrayList<>();
		
		String[] ctrlValues = ctrlValList.split(SEPARATOR);
		for (int i = 0; i < ctrlValues.length; i++) {
			controlValues.add(ctrlValues[i]);
		}		
	}	
	/**
	 * Case-insensitive lookup; with duplicate names indexOf returns the first exact match, and -1
	 * means the name is unknown.
	 */
	public int getIdOfControlValue(String name) {
		Iterator<String> ctrlIt = controlValues.iterator();
		String n;
		while (ctrlIt.hasNext()) {
			n = ctrlIt.next();
			if (n.equalsIgnoreCase(name)) {
				return controlValues.indexOf(n);
			}
		}		
		return -1;
    }
   public String getNameOfControlValueId (int id) {
	   //check for out of range
	   if (id >= 0 && id < controlValues.size()) {
		   return controlValues.get(id);
	   }
	   else {
		   // An out-of-range id gives "", not an exception.
		   return "";
	   }
   }

}
