/*
 * TextToSpeechService builds one per request and sends its string field, set by the constructor,
 * as the query parameter.
 */
package org.zenvevex.neshan.speech;

public class TtsRequest {

    String Speaker;
    String Format = "mp3/32/m";
    String APIKey = "YOUR_API_KEY";
    int SpeechSpeedLevel;
    int PitchLevel;
    int ToneLevel;
    int GainLevel;
    int BeginningSilence;
    int EndingSilence;
    int PunctuationLevel;
    String string;

    public TtsRequest(String string) {
        this.string = string;
    }
}
