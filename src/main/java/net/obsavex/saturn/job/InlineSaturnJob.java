/*
 * Base type for embedded Saturn Java jobs, carrying the prototype-scope marker annotation.
 */
package net.obsavex.saturn.job;

import com.vip.saturn.job.AbstractSaturnJavaJob;

@PrototypeJob
public abstract class InlineSaturnJob extends AbstractSaturnJavaJob {
}
