/*
 * Runtime-retained marker annotation with Spring's @Bean and a singleton @Scope as
 * meta-annotations; @Inherited makes subclasses of a marked class carry it too.
 */
package net.obsavex.saturn.job;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;

@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Bean
@Scope("singleton")
public @interface SingletonJob {

}
