/*
 * Plain JUnit tests, with no Android runtime, of VoiceIntents' wake-word, stop, unlock and yes/no
 * matching and of LocalIntents.parse. The phrases are English and Hindi written in Latin letters.
 * They check which words match, how fillers are ignored, and which inputs must yield no match.
 */
package com.zentanix.jarvis.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceIntentsTest {
    @Test fun wakeWordIsFoundAndStrippedOnRawText() {
        assertTrue(VoiceIntents.hasWake("OK Jarvis, open maps"))
        assertFalse(VoiceIntents.hasWake("open maps"))
        assertEquals("open maps", VoiceIntents.stripWakeWord("OK Jarvis, open maps"))
        // When the text is only the wake word, stripping it leaves an empty string.
        assertEquals("", VoiceIntents.stripWakeWord("Jarvis"))
    }

    @Test fun stopAndUnlockAcceptOnlyTheirWordsWithFillers() {
        listOf("stop", "Stop.", "cancel", "Jarvis, stop it", "ruko", "bas karo", "band karo").forEach { assertTrue(it, VoiceIntents.isStop(it)) }
        // Stop inside a longer command, and empty text, must not count as a stop.
        listOf("stop the music player and open maps", "open maps", "").forEach { assertFalse(it, VoiceIntents.isStop(it)) }
        listOf("unlock", "unlock my phone", "phone unlock karo").forEach { assertTrue(it, VoiceIntents.isUnlock(it)) }
        // Unlock aimed at something other than the phone must not match.
        assertFalse(VoiceIntents.isUnlock("unlock the door of my car"))
    }

    @Test fun yesNoAnswersWithANoWinning() {
        listOf("yes", "Yeah sure", "haan", "go ahead", "theek hai").forEach { assertEquals(it, true, VoiceIntents.parseYesNo(it)) }
        // "yes no" returns false: a no anywhere outweighs a yes.
        listOf("no", "nahi", "don't", "yes no", "mat karo").forEach { assertEquals(it, false, VoiceIntents.parseYesNo(it)) }
        // Text with neither answer returns null rather than false.
        assertNull(VoiceIntents.parseYesNo("what is the weather"))
    }

    @Test fun localIntentsParseLaunchNavigationCompoundAndGreeting() {
        // Case, "please", "the", "app" and punctuation are dropped, leaving the lowercase app
        // name.
        assertEquals(LocalCommand.Launch("youtube"), LocalIntents.parse("Please open the YouTube app!"))
        assertEquals(LocalCommand.Launch("whatsapp"), LocalIntents.parse("whatsapp kholo"))
        assertEquals(LocalCommand.Home, LocalIntents.parse("go home"))
        assertEquals(LocalCommand.Back, LocalIntents.parse("wapas jao"))
        assertEquals(LocalCommand.Recents, LocalIntents.parse("recent apps"))
        assertEquals(LocalCommand.Stop, LocalIntents.parse("stop"))
        assertEquals(LocalCommand.Unlock, LocalIntents.parse("unlock my phone"))
        // A compound command is not parsed locally and yields null.
        assertNull(LocalIntents.parse("open camera and take a photo"))
        // A one-letter app name yields null.
        assertNull(LocalIntents.parse("open x"))
        assertTrue(LocalIntents.parse("hello jarvis") is LocalCommand.Greeting)
        assertTrue(LocalIntents.parse("ok how are you") is LocalCommand.Greeting)
        // A wake word alone does not make a greeting; this request yields null.
        assertNull(LocalIntents.parse("Jarvis, show my call history"))
        assertNull(LocalIntents.parse("what is the weather"))
    }
}
