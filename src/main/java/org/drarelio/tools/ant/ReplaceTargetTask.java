package org.drarelio.tools.ant;

import java.util.Enumeration;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

/**
 * Replaces a target with another (that already exists)
 */
public class ReplaceTargetTask
extends Task
{
	/**
	 * Target to be replaced
	 */
	private String target;
	
	/**
	 * Replacement target
	 */
	private String with;
	
	/**
	 * A missing 'target' is only logged at verbose level. A missing 'with' target is logged as an
	 * error but does not fail the build.
	 */
	public void execute() throws BuildException
	{
		if (target == null)
		{
			throw new BuildException("'target' attribute is required");
		}
		if (with == null)
		{
			throw new BuildException("'with' attribute is required");
		}
		
		final Target t = getProject().getTargets().get(target);
		if (t == null)
		{
			log(target + " to be replaced does not exist", Project.MSG_VERBOSE);
		}
		else
		{
			final Target withTarget = getProject().getTargets().get(with);
			
			if (withTarget == null)
			{
				log(with + " replacement target does not exist", Project.MSG_ERR);
			}
			else
			{
				// The replacement is a copy of 'with' with a dependency list of its own (Target's
				// copy constructor shares the list), so the 'with' target itself is left
				// unchanged under its own name.
				final Target newTarget = new Target();
				newTarget.setName(with);
				newTarget.setProject(getProject());
				newTarget.setLocation(withTarget.getLocation());
				newTarget.setDescription(withTarget.getDescription());
				newTarget.setIf(withTarget.getIf());
				newTarget.setUnless(withTarget.getUnless());
				final Task[] tasks = withTarget.getTasks();
				for (int i = 0; i < tasks.length; i++)
				{
					newTarget.addTask(tasks[i]);
				}
				final Enumeration withDeps = withTarget.getDependencies();
				while (withDeps.hasMoreElements())
				{
					newTarget.addDependency((String) withDeps.nextElement());
				}
				
				// add dependencies that the old target has
				final Enumeration en = t.getDependencies();
				// The old target's dependencies are added after the copy's own. For example, a
				// copy with [a, b] and an old target with [b, c] ends up as [a, b, c].
				while (en.hasMoreElements())
				{
					final String dep = (String) en.nextElement();
					if (!newTarget.dependsOn(dep)) // don't add twice
					{
						newTarget.addDependency(dep);
					}
				}
				// The rename must happen before addOrReplaceTarget, which registers the target
				// under its current name and so overwrites the old entry.
				newTarget.setName(target);
				getProject().addOrReplaceTarget(newTarget);
				log(target + " target replaced by " + with, Project.MSG_INFO);
			}
		}
	}
	
	public void setTarget(String t)
	{
		target = t;
	}
	
	public void setWith(String w)
	{
		with = w;
	}
}
