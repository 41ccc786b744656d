/*
 * Keeps the task list as a Vector of TaskItem keyed by id, and lets scripts change it through
 * named events in onEvent. putTask replaces an entry with the same id or appends a new one. The
 * constructor and clear both seed a default task with id 0, and removeTask refuses id 0. onEvent
 * pops its arguments from the ScriptRunner, finds the matching task by id and updates it; an id
 * with no task is ignored without error.
 */
package app.task;

import script.ScriptListener;
import script.ScriptRunner;

import java.util.Vector;

public class TaskManager implements ScriptListener
{
    /**
     * Holds at most one task per id, as long as entries are added only through putTask.
     */
    Vector tasks = new Vector();//所有的任务
    
    public TaskManager()
    {
        TaskItem tt = new TaskItem();
        tt.setId(0);
        tt.setName("诛仙");
        putTask(tt);
    }

    /**
     * Linear search by id. A replaced entry keeps its slot, so list order is the order in which
     * each id first arrived.
     */
    public void putTask(TaskItem task)
    {
        boolean found = false;

        for (int i = 0; i < tasks.size(); i++)
        {
            if (((TaskItem) tasks.elementAt(i)).getId() == task.getId())
            {
                tasks.setElementAt(task, i);
                found = true;
                break;

            }
        }
        if (!found)
        {
            tasks.addElement(task);
        }
    }

    /**
     * Returns null when no task has the id, so callers must check. It prints the requested id and
     * every id it compares to standard output.
     */
    public TaskItem findTask(int id)
    {
        System.out.println("get   " + id);
        for (int i = 0; i < tasks.size(); i++)
        {
            TaskItem task = (TaskItem) tasks.elementAt(i);
            System.out.println("ta  " + task.getId());
            if (task.getId() == id)
            {
                return task;
            }
        }
        return null;
    }

    public TaskItem[] getTasks()
    {
        // Each call builds a fresh array. The TaskItem objects in it are the same ones held in the
        // list, so changing them changes the stored tasks.
        TaskItem[] items = new TaskItem[tasks.size()];
        tasks.copyInto(items);
        return items;
    }

    public void removeTask(int id)
    {
        // Id 0 is the default task, so refusing it keeps that task in the list.
        if (id == 0)
        {
            return;
        }
        System.out.println("   " + id);

        for (int i = 0; i < tasks.size(); i++)
        {
            if (((TaskItem) tasks.elementAt(i)).getId() == id)
            {
                tasks.removeElementAt(i);
                break;
            }
        }
    }

    public int taskCount()
    {
        return tasks.size();
    }

    public void clear()
    {
        // Rebuilds the list so it holds only a new default task, the same state the constructor
        // leaves.
        TaskItem tt = new TaskItem();
        tt.setId(0);
        tt.setName("诛仙");
        tasks.removeAllElements();
        putTask(tt);
    }

    public void release()
    {
    }

    public void onEvent(ScriptRunner runner, String name)
    {
        // Each branch pops its values in a fixed order, with the task id popped last. An event
        // name that matches no branch does nothing.
        if (name.equals("addTask"))
        {
            String taskname = runner.popString();
            int id = runner.popInt();
            TaskItem ti = new TaskItem();
            ti.setId(id);
            ti.setName(taskname);

            putTask(ti);
        }
        else if (name.equals("delectTask"))
        {
            int id = runner.popInt();
            this.removeTask(id);
        }
        else if (name.equals("setIsFinish"))
        {
            boolean isFinish = runner.popBoolean();
            int id = runner.popInt();

            for (int i = 0; i < this.taskCount(); i++)
            {
                TaskItem ti = this.getTasks()[i];
                if (ti.getId() == id)
                {
                    ti.setFinished(isFinish);
                    return;
                }
            }

        }
        else if (name.equals("getIsFinish"))
        {
            int id = runner.popInt();

            for (int i = 0; i < this.taskCount(); i++)
            {
                TaskItem ti = this.getTasks()[i];
                if (ti.getId() == id)
                {
                    // If no task matches, the register is left unchanged.
                    runner.setRegisterBool(ti.isFinished());
                    return;
                }
            }

        }
        else if (name.equals("setTaskNeed"))
        {
            // itemId is passed as the combined type code, and itemName becomes the requirement
            // text. Example: itemId 203 gives kind 2 (TYPE_PLACE) and index 3.
            String reward = runner.popString();
            int count = runner.popInt();
            int itemId = runner.popInt();
            String itemName = runner.popString();
            int id = runner.popInt();
            for (int i = 0; i < this.taskCount(); i++)
            {
                TaskItem ti = this.getTasks()[i];
                if (ti.getId() == id)
                {

                    ti.setTaskDetails(itemName, itemId, count, reward);
                    return;
                }
            }

        }
        else if (name.equals("setInfo"))
        {
            // The first string popped becomes the description and the second becomes the detail,
            // following setInfo's parameter order.
            String info = runner.popString();
            String task_info = runner.popString();
            String npc = runner.popString();
            int id = runner.popInt();
            for (int i = 0; i < this.taskCount(); i++)
            {
                TaskItem ti = this.getTasks()[i];
                if (ti.getId() == id)
                {
                    ti.setInfo(npc, task_info, info);
                    return;
                }
            }
            
        }
        else if (name.equals("setTaskAim"))
        {
            // count is popped first, then the array is filled from the last slot down, so aims[0]
            // holds the value popped last. A count of 0 gives an empty array, and a negative count
            // throws NegativeArraySizeException before the id is popped.
            int count = runner.popInt();
            int[] aims = new int[count];
            for (int i = count - 1; i >= 0; i--)
            {
                aims[i] = runner.popInt();
            }
            int id = runner.popInt();
            for (int i = 0; i < this.taskCount(); i++)
            {
                TaskItem ti = this.getTasks()[i];
                if (ti.getId() == id)
                {
                    ti.setAims(aims);
                    return;
                }
            }
        }

    }
}
