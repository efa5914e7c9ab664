// Stand-in for outside code: a step that takes the frameworks' events.
package com.protopas.steploader;

public interface IStepEvent<T> {

	int onFrmEvent(String sender, int eventID, byte[] eventData);
}
