package com.veltaZo.AndroidSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardDataTest {

	static final String TRACK1 = "%B4111111111111111^DOE/JOHN                  ^29121010000000000000000000000000?";
	static final String TRACK2 = ";4111111111111111=29121010000000000000?";

	private final ePNCardData card = new ePNCardData();

	@Test
	public void swipedTracks() {
		card.SetTrack(TRACK1 + TRACK2);
		assertEquals("4111111111111111", card.getPan().toString());
		assertEquals("12/29", card.getExpDate().toString());
		assertEquals("JOHN DOE", card.getName());
		assertEquals("Visa X1111", card.getCardInfo());
		assertFalse(card.isExpired());
		assertTrue(card.isCardGood());
	}

	@Test
	public void eachTrackAlone() {
		assertTrue(card.SetTrack2(new ePNSerialMessage(TRACK2 + "1234")));
		assertEquals(TRACK2, card.getTrack2().toString());
		assertEquals("4111111111111111 12/29 ", card.getPan() + " " + card.getExpDate() + " " + card.getFirstName());

		assertTrue(card.SetTrack1(new ePNSerialMessage(TRACK1)));
		assertEquals("JOHN,DOE", card.getFirstName() + "," + card.getLastName());
	}

	@Test
	public void tracksWithoutSentinelsAreWrapped() {
		card.SetTrack(TRACK1.substring(1, TRACK1.length() - 1));
		assertEquals(TRACK1, card.getTrack1().toString());
		card.SetTrack(TRACK2.substring(1, TRACK2.length() - 1));
		assertEquals(TRACK2, card.getTrack2().toString());
	}

	@Test
	public void badTracks() {
		assertFalse(card.SetTrack1(new ePNSerialMessage("%A4111111111111111^DOE/JOHN^2912101000000000?")));
		assertEquals("", card.getTrack1().toString());
		assertFalse(card.isCardGood());
		assertFalse(card.SetTrack2(new ePNSerialMessage(";=2912?")));
		assertFalse(card.SetTrack2(new ePNSerialMessage(";?")));
		assertFalse(card.isSwiped());

		// a bad Track 2 after a good Track 1 keeps what Track 1 gave
		card.SetTrack(TRACK1 + ";=2912?");
		assertEquals("4111111111111111 12/29", card.getPan() + " " + card.getExpDate());
		assertTrue(card.isCardGood() && card.isSwiped());
	}

	@Test
	public void maskedPanIsMadeMod10Valid() {
		card.SetTrack1(new ePNSerialMessage("%B411111******1111^DOE/JOHN^2912101000000000?"));
		String pan = card.getPan().toString();
		assertTrue(pan, pan.matches("4111110\\d00001111") && ePNMod10.validate(pan));
	}

	@Test
	public void keyedCard() {
		card.SetPan("4111111111111111");
		card.SetExpire("12", "2029");
		card.setCVV2("123");
		assertTrue(card.isCardGood());
		assertFalse(card.isExpired());
		assertEquals("12/29 123", card.getExpDate() + " " + card.getCVV2());

		card.SetPan("4111111111111112");
		assertFalse("fails Mod10", card.isCardGood());
		card.SetPan("4222222222222");
		assertFalse("13 digits for a Visa", card.isCardGood());
		card.SetPan(null);
		assertFalse(card.isCardGood());
		card.SetPan("");
		assertFalse(card.isCardGood());
	}

	@Test
	public void brandsAndLengths() {
		String[][] cards = {
				{"378282246310005", "AMEX"}, {"5555555555554444", "Mastercard"},
				{"6011111111111117", "Discover"}, {"603300000000000008", "Opticard"},
				{"39300000000009", "Carte Blanche"}, {"3528000000000007", "Discover"},
				{"7000000000000005", "Unknown"}};
		for (String[] c : cards) {
			card.SetPan(c[0]);
			assertEquals(c[1], card.getCardType().toString());
			assertTrue(c[0], card.isCardGood());
		}
		card.SetPan("3400000000000000");
		assertFalse("16 digits for an AMEX", card.isCardGood());
	}

	@Test
	public void expiry() {
		Calendar now = Calendar.getInstance(Locale.US);
		card.SetExpire(String.format("%02d", now.get(Calendar.MONTH) + 1), String.valueOf(now.get(Calendar.YEAR)));
		assertFalse("this month", card.isExpired());
		now.add(Calendar.MONTH, -1);
		card.SetExpire(String.format("%02d", now.get(Calendar.MONTH) + 1), String.valueOf(now.get(Calendar.YEAR)));
		assertTrue("last month", card.isExpired());
		card.SetExpire("01", "61");
		assertTrue("past 60", card.isExpired());
	}

	@Test
	public void serialResponse() {
		String body = "0000" + TRACK1.substring(1, TRACK1.length() - 1) + "\u001c" + TRACK2.substring(1, TRACK2.length() - 1) + "\u001c";
		ePNCardData read = new ePNCardData(new ePNSerialMessage("\u0002001" + "0" + body));
		assertEquals(TRACK1 + TRACK2, read.getTrack1().toString() + read.getTrack2());
		assertEquals("4111111111111111 12/29", read.getPan() + " " + read.getExpDate());
		assertTrue(read.isCardGood());

		read = new ePNCardData(new ePNSerialMessage("\u0002001" + "1" + body));
		assertEquals("", read.getTrack1().toString() + read.getTrack2() + read.getPan());
		assertFalse(read.isCardGood());

		// Track 1 unreadable: the track is Track 2
		read = new ePNCardData(new ePNSerialMessage("\u00020010" + body.replaceFirst("^[^\u001c]*", "0000")));
		assertEquals(TRACK2, read.getTrack());
		// neither track readable
		read = new ePNCardData(new ePNSerialMessage("\u00020010" + "0000\u001c\u001c"));
		assertEquals("", read.getPan().toString() + read.getExpDate());
		assertFalse(read.isCardGood());
	}

	@Test
	public void encryptedData() {
		card.SetEncrypted("IDTECH", new ePNSerialMessage(new byte[] {1, (byte) 0xab, 0x10}));
		assertEquals("IDTECH 01ab10", card.getEncFormat() + " " + card.getEncData());

		card.setbGood();
		card.SetEncrypted("MagneSafe", new ePNSerialMessage("|".repeat(12)));
		assertEquals("|".repeat(12), card.getEncData());
		assertTrue(card.isCardGood());
		card.SetEncrypted("MagneSafe", new ePNSerialMessage("|".repeat(11)));
		assertEquals("", card.getEncData());
		assertFalse(card.isCardGood());

		card.SetEncrypted("", new ePNSerialMessage("abc"));
		assertEquals("Unspecified abc", card.getEncFormat() + " " + card.getEncData());
	}
}
