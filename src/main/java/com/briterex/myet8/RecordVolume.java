/*
 * Holds a recording volume clamped below at zero and marks it too noisy above 0.8; the
 * one-argument constructor stores its value without clamping or marking.
 */
package com.briterex.myet8;

class RecordVolume {
	private double volume;
	boolean isTooNoisy;
	public void setVolume(double recordVolume) {
		if (recordVolume < 0) {
			recordVolume = 0;
		}
		if (recordVolume > 0.8) {
			isTooNoisy = true;
		} else {
			isTooNoisy = false;
		}

		this.volume = recordVolume;
	}
	public double getRecordedVolume() {
		return volume;
	}

	public RecordVolume() {
		volume = 0.0f;
		isTooNoisy = false;
	}
	
	public RecordVolume(double volume) {
		this.volume = volume;
		isTooNoisy = false;
	}
	
	public void reset() {
		volume = 0.0f;
		isTooNoisy = false;
	}
}
