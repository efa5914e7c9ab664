// Stand-in for outside code: what the host hands a step when it constructs it.
package com.protopas.steploader;

import com.protopas.util.CCTrcErrEx;

public interface IStepFramework {

	CCTrcErrEx getTrc();
}
