package net.daldelix.qlib.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for qLib's command annotation. A dotted name is a sub-command: "a.b" runs for "/a b".
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {

    String name();

    String[] aliases() default {};

    String permission() default "";

    String description() default "";

    boolean inGameOnly() default false;

    boolean isAsync() default false;
}
