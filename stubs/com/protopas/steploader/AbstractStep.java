// Stand-in for outside code: the step framework's base class of a loadable step.
package com.protopas.steploader;

public abstract class AbstractStep<T> {

	protected final String name;

	public AbstractStep(String name) {
		this.name = name;
	}

	/**
	 * Runs one command named by the step parameter and returns its result code.
	 */
	public abstract int process(String stepParameter);
}
