package app.sync;

public enum SyncAction {
	ACK_CREATE,
	RJCT_CREATE,
	ACK_DELETE,
	RJCT_DELETE,
	REQ_CREATE,
	REQ_UPDATE,
	REQ_DELETE,
	NOP,
	ERROR
	;
	
	/**
	 * Branches are tested top to bottom and the first match wins, so reordering them changes
	 * results. A pair that matches no branch resolves to ERROR. This includes any deleted flag other than
	 * 0 or 1.
	 */
	public static SyncAction resolve (SyncRecord remote, SyncRecord local) {
		// Start with default action
		SyncAction action = ERROR;

		// This check comes first, so a remote serverId of 0 never reaches any other rule.
		if (remote.serverId == 0) { action.errorMessage = "The server did not set a server_id"; }
		else if (remote.serverId > 0 && remote.localId == 0 && remote.deleted == 0 && local.serverId == 0) { action = REQ_CREATE; }

		else if (remote.serverId > 0 && remote.localId == 0 && remote.deleted == 1 && local.serverId ==  0) { action = NOP; }

		else if (remote.serverId > 0 && remote.lastUpdate < local.lastUpdate) { 
			// Example: remote lastUpdate 5 against local lastUpdate 7 gives ERROR here. Because this
			// check precedes the update and delete rules, those rules only see remote lastUpdate >=
			// local lastUpdate when remote serverId > 0.
			action = ERROR; 
			action.errorMessage = "The server sent an object for which I have a fresher version"; 
		}
		else if (remote.serverId > 0 && local.serverId == remote.serverId && remote.localId == 0 && remote.deleted == 0 && local.deleted == 0 && local.lastUpdate < remote.lastUpdate) { action = REQ_UPDATE; }
		else if (remote.localId == 0 && remote.deleted == 0 && local.deleted == 0 && remote.serverId > 0 && local.serverId == remote.serverId && local.lastUpdate == remote.lastUpdate) { action = NOP; }
		else if (remote.localId == 0 && remote.deleted == 0 && local.deleted == 1 && remote.serverId > 0 && local.serverId == remote.serverId && local.lastUpdate < remote.lastUpdate) { action = RJCT_DELETE; }
		else if (remote.localId == 0 && remote.deleted == 0 && local.deleted == 1 && remote.serverId > 0 && local.serverId == remote.serverId && local.lastUpdate == remote.lastUpdate) { 
			// Same serverId and lastUpdate, remote deleted 0 and local deleted 1: the two sides disagree
			// at the same lastUpdate.
			action = ERROR; 
			action.errorMessage = "The server sent an object (which I deleted) with the same last_update as mine but with delete = 0: did the server process my delete request?"; 
		}
		else if (remote.localId == 0 && remote.deleted == 1 && remote.serverId > 0 && local.serverId == remote.serverId && local.deleted == 0 && local.lastUpdate < remote.lastUpdate) { action = REQ_DELETE;	}

		else if (remote.localId == 0 && remote.deleted == 1 && remote.serverId > 0 && local.serverId == remote.serverId && local.deleted == 0 && local.lastUpdate == remote.lastUpdate) { 
			action = ERROR; 
			action.errorMessage = "The server sent an object (which I have) with the same last_update as mine but with delete = 1: the server is sending the wrong last_update?"; 
		}
		else if (remote.localId == 0 && remote.deleted == 1 && remote.serverId > 0 && local.serverId == remote.serverId && local.deleted == 1 && local.lastUpdate <= remote.lastUpdate) { action = ACK_DELETE; }

		else if (remote.localId > 0 && local.localId == 0) { 
			// Every rule below requires the local localId to equal the remote one, so a local
			// localId of 0 is rejected here first.
			action = ERROR; 
			action.errorMessage = "The server sent a local_id which is not referrign to any object";
		}
		else if (remote.localId > 0 && local.localId == remote.localId && remote.deleted == 0 && remote.lastUpdate > local.lastUpdate) { 
			action = ERROR; 
			action.errorMessage = "The server sent on object with local_id (which I have) with deleted = 0 but with a more recent last_update: is this a wrong creation ack?";
		}
		else if (remote.localId > 0 && local.localId == remote.localId && remote.deleted == 0 && local.deleted == 0 && remote.serverId > 0 && local.serverId == 0 && remote.lastUpdate == local.lastUpdate) { action = ACK_CREATE; }
		else if (remote.localId > 0 && local.localId == remote.localId && remote.deleted == 0 && local.deleted == 1 && remote.serverId > 0 && local.serverId == 0 && remote.lastUpdate == local.lastUpdate) { 
			action = ERROR; 
			action.errorMessage = "The server sent a an object with local_id populated whith delete = 0 which I deleted without assigning a server_id: how can the server know my local_id?";
		}
		else if (remote.localId > 0 && local.localId == remote.localId && remote.deleted == 1 && remote.serverId > 0 && local.serverId == 0 && remote.lastUpdate > local.lastUpdate) { action = RJCT_CREATE; }
		else if (remote.localId > 0 && local.localId == remote.localId && remote.deleted == 1 && local.deleted == 0 && remote.serverId > 0 && local.serverId == 0 && remote.lastUpdate == local.lastUpdate) {
			action = ERROR; 
			action.errorMessage = "The server sent an object with local_id that I have with same last_update as mine but with delete = 1: is this a wrong creation rejection?";
		}
		else if (remote.localId > 0 && local.localId == remote.localId && remote.deleted == 1 && local.deleted == 1 && remote.serverId > 0 && local.serverId == 0) {
			action = ERROR;
			action.errorMessage = "The server sent an object with delete = 1 and local_id which I deleted without assigning a server_id: how can the server know my local_id?";
		}
		else if (remote.localId > 0 && local.localId == remote.localId && remote.serverId > 0 && local.serverId > 0 && local.serverId != remote.serverId) {
			// Applies whatever the deleted flags and lastUpdates are, as long as both serverIds are
			// positive and differ.
			action = ERROR;
			action.errorMessage = "The server sent an object with a local_id that is pointing to a local object I already sincronized with a different server_id";
		}

		// Set local item
		action.setLocal(remote, local);
		return action;
	}
	
	// Error message
	private String errorMessage;
	
	// Local object
	private void setLocal (SyncRecord remote, SyncRecord local) {
		this.local = local;
	}
	
	private SyncRecord local;
	public SyncRecord getLocal () {
		return this.local;
	}
}
