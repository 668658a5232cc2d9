/*
 * Builds a fixed list of 51 code-and-name pairs, the 50 states plus DC, each time a StateHelper is
 * made, and hands that list out whole through getAllStates. The class has no lookup by code, so a
 * caller finds a state by walking the returned list and comparing getCode().
 */
package com.landevio.release;

import java.util.ArrayList;
import java.util.List;

/**
 * The US states and the District of Columbia, each with its two-letter postal code. ReleaseActivity
 * looks a code from the business address up here to fill the [state_of] placeholder.
 */
public class StateHelper {

	/**
	 * An immutable pair: both fields are final and set only by the constructor, so a State never
	 * changes once made.
	 */
	public static class State {
		private final String sCode;
		private final String sName;

		/**
		 * Package-private, so only code in this package can make a State; code and name are stored
		 * exactly as passed, with no case change, trimming or check.
		 */
		State(String sCode, String sName) {
			this.sCode = sCode;
			this.sName = sName;
		}

		public String getCode() {
			return sCode;
		}

		public String getName() {
			return sName;
		}
	}

	/**
	 * Entries keep the order they are added in, which is alphabetical by name rather than by code:
	 * DC sits between Delaware and Florida, and Indiana ("IN") comes before Iowa ("IA").
	 */
	private final List<State> states = new ArrayList<State>();

	/**
	 * Every code and every name appears once, so a search by code finds at most one entry.
	 */
	public StateHelper() {
		states.add(new State("AL", "Alabama"));
		states.add(new State("AK", "Alaska"));
		states.add(new State("AZ", "Arizona"));
		states.add(new State("AR", "Arkansas"));
		states.add(new State("CA", "California"));
		states.add(new State("CO", "Colorado"));
		states.add(new State("CT", "Connecticut"));
		states.add(new State("DE", "Delaware"));
		states.add(new State("DC", "District of Columbia"));
		states.add(new State("FL", "Florida"));
		states.add(new State("GA", "Georgia"));
		states.add(new State("HI", "Hawaii"));
		states.add(new State("ID", "Idaho"));
		states.add(new State("IL", "Illinois"));
		states.add(new State("IN", "Indiana"));
		states.add(new State("IA", "Iowa"));
		states.add(new State("KS", "Kansas"));
		states.add(new State("KY", "Kentucky"));
		states.add(new State("LA", "Louisiana"));
		states.add(new State("ME", "Maine"));
		states.add(new State("MD", "Maryland"));
		states.add(new State("MA", "Massachusetts"));
		states.add(new State("MI", "Michigan"));
		states.add(new State("MN", "Minnesota"));
		states.add(new State("MS", "Mississippi"));
		states.add(new State("MO", "Missouri"));
		states.add(new State("MT", "Montana"));
		states.add(new State("NE", "Nebraska"));
		states.add(new State("NV", "Nevada"));
		states.add(new State("NH", "New Hampshire"));
		states.add(new State("NJ", "New Jersey"));
		states.add(new State("NM", "New Mexico"));
		states.add(new State("NY", "New York"));
		states.add(new State("NC", "North Carolina"));
		states.add(new State("ND", "North Dakota"));
		states.add(new State("OH", "Ohio"));
		states.add(new State("OK", "Oklahoma"));
		states.add(new State("OR", "Oregon"));
		states.add(new State("PA", "Pennsylvania"));
		states.add(new State("RI", "Rhode Island"));
		states.add(new State("SC", "South Carolina"));
		states.add(new State("SD", "South Dakota"));
		states.add(new State("TN", "Tennessee"));
		states.add(new State("TX", "Texas"));
		states.add(new State("UT", "Utah"));
		states.add(new State("VT", "Vermont"));
		states.add(new State("VA", "Virginia"));
		states.add(new State("WA", "Washington"));
		states.add(new State("WV", "West Virginia"));
		states.add(new State("WI", "Wisconsin"));
		states.add(new State("WY", "Wyoming"));
	}

	/**
	 * Returns the instance's own list, not a copy, so a caller that adds or removes entries
	 * changes what every later call on this same StateHelper sees.
	 */
	public List<State> getAllStates() {
		return states;
	}
}
