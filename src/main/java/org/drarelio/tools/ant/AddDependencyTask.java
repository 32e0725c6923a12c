package org.drarelio.tools.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

/**
 * Adds a dependency to a target.
 * Note that this task must occur before any execution of the targets.
 */
public class AddDependencyTask
extends Task
{
	/**
	 * Target to add a dependency
	 */
	private String target;
	
	/**
	 * New dependency
	 */
	private String depends;
	
	/**
	 * Both attributes are required. A target name that is not in the project is skipped without
	 * any error or log message.
	 */
	public void execute() throws BuildException
	{
		if (target == null)
		{
			throw new BuildException("'target' attribute is required");
		}
		if (depends == null)
		{
			throw new BuildException("'depends' attribute is required");
		}
		
		final Target t = getProject().getTargets().get(target);
		if (t != null) // it should be....
		{
			if (t.dependsOn(depends))
			{
				log(target + " already depends on " + depends, Project.MSG_VERBOSE);
			}
			else
			{
				log("Adding \"" + depends + "\" dependency to \"" + target + "\"",
						Project.MSG_VERBOSE);
				// Running the task again with the same pair logs and adds nothing, because of the
				// dependsOn check above.
				t.addDependency(depends);
			}
		}
	}
	
	public void setTarget(String t) {
		target = t;
	}
	
	public void setDepends(String d) {
		depends = d;
	}
}
