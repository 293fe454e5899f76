package net.obsavex.saturn.job;

import com.vip.saturn.job.AbstractSaturnJavaJob;

import org.springframework.context.annotation.Scope;

/**
 * Prototype scope makes every bean lookup of a subclass return a new job instance.
 */
@Scope("prototype")
public abstract class InlineSaturnJob extends AbstractSaturnJavaJob {
}
