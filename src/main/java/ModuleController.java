/*
 * Binds a module to one user. It stops and unregisters any module the user already has. If the
 * module name is listed, it then creates the module's class by name, registers it under the user
 * and starts it. It replies through the loader with a success or a failure message.
 */
import ralrovia.IMod;
import ralrovia.IServerMod;

class ModuleController extends Thread
{
	public ModuleLoader loader;
	public String username, modulename, titel;
	
	public ModuleController(ModuleLoader loader, String username, String modulename, boolean starter)
	{
		this.loader = loader;
		this.username = username;
		this.modulename = modulename;

		// A user holds at most one module, so the old one is stopped before the new one takes its
		// slot.
		if (loader.modules.containsKey(username)) {
			((IMod)loader.modules.get(username)).stopWorking();
			loader.modules.remove(username);
			loader.moduleTypes.remove(username);
		}
		// An unlisted module name leaves the user with no module, and no reply is sent.
		if (loader.moduleList.containsKey(modulename)) {
			titel = loader.reverseModules.get(modulename) + " " +
					loader.getProperty("mods.with") + " " + username;
			try {
				IMod mod = (IMod)Class.forName((String)loader.moduleList.get(modulename)).newInstance();
				loader.modules.put(username, mod);
				loader.moduleTypes.put(username, modulename);
				if (mod instanceof IServerMod) {
					((IServerMod)mod).startWorking(loader, username, modulename, starter);
				} else {
					mod.startWorking(loader, username, modulename);
				}
				mod.setTitle(titel);
				loader.SendData(121, username+"#"+modulename+"#ok");
				loader.SendData(65,  username+"#okmod" +modulename);
			} catch (Exception e) {
				// Both entries are removed, so a module that fails to start stays unregistered.
				loader.modules.remove(username);
				loader.moduleTypes.remove(username);
				loader.SendData(120, username+"#"+modulename+"#"+e.toString());
				loader.SendData(65,  username+"#nomod"+modulename);
				return; 
			}
		}
	}
	
}
