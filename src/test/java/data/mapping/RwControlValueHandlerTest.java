/*
 * Checks RwControlValueHandler on a "::"-separated list. Each name maps to its index, matched
 * regardless of case; an unknown name gives -1, and an id outside 0 to 2 gives an empty name.
 */
package data.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RwControlValueHandlerTest {

	@Test
	void mapsNamesToTheirIndex() {
		RwControlValueHandler handler = new RwControlValueHandler("DoorsOpenCloseLeft::DoorsOpenCloseRight::TachoKmh");

		assertEquals(2, handler.getIdOfControlValue("TachoKmh"));
		assertEquals(1, handler.getIdOfControlValue("doorsopencloseRIGHT"));
		assertEquals(-1, handler.getIdOfControlValue("SpeedometerKPH"));
		assertEquals("DoorsOpenCloseLeft", handler.getNameOfControlValueId(0));
		assertEquals("", handler.getNameOfControlValueId(3));
		assertEquals("", handler.getNameOfControlValueId(-1));
	}
}
