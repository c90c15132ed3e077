/*
 * Implements the local GameLink endpoint, so game commands are handled on the device instead of
 * going over a network. sendData checks the board through Sensor and then either asks for a fresh
 * dice roll or passes message 29 back to the game. sendCommand switches on the first byte: it
 * saves and resumes the game, loads a record and starts it, rolls dice, or replies to messages 29,
 * 30 and 31. In game mode 0, replies to 29 are chosen on a separate thread and replies to 31
 * become a new roll request.
 */
package unnamed;

public final class MoveHandler implements Constants, GameLink
{
	
	/**
	 * The same object as game, kept for the save, resume and start calls.
	 */
	private GameLogic host = null;
	public GameLogic game = null;
	
	public MoveHandler (GameLogic host) {		
		this.host = host;
		this.game = host;
	}
	

	public final int sendData (byte[] data) {
		try {
			Sensor.record (Board.pointStates, Board.dice);
			// A roll is requested when cubeOwner is 0, when the measure is at most 110, or when
			// cubeLevel is 5 or more; otherwise message 29 is handled locally.
			if (GameLogic.cubeOwner == 0 || Sensor.measure (Board.pointStates) <= 110 || GameLogic.cubeLevel >=5 ) {
				Board.setDie (-1, (byte) 3);
				
				byte netData[] = { 28 };
				GameLogic.connection.sendCommand (netData);
			}
			else {
				byte netData[] = { 29 };
				game.handleMessage (netData);
			}
		}
		catch (Exception e) {
			// Any failure is only logged, and the method still returns 0.
			DebugLog.addMessage ("Error move sending!\n" + e.toString ());
		}
		return 0;
	}

	
	public final int sendCommand (byte[] data) {
		switch (data[0]) {
			case 7:
				SaveSlotScreen.saveGame();
				ProgressPopup.show( Localization.get("saved"), true );
				host.resumeGame();
				break;
			case 8:
				byte record[] = SaveSlotScreen.readRecord(-1);
				
				host.startGame(record, data[0]);
				break;
			case 27:
				// reroll until both dice differ
				dices:
				while( true ) {
					data = new byte[3];
					data[0] = 27;					
					data[1] = (byte) (Utils.randomInt( 5 ) + 1);
					data[2] = (byte) (Utils.randomInt( 5 ) + 1);
					if( data[1] == data[2] )
						continue dices;
					break;
				}
				game.handleMessage ( data );
				break;
			case 28:
				data = new byte[3];
				data[0] = 28;				
				data[1] = (byte) (Utils.randomInt( 5 ) + 1);
				data[2] = (byte) (Utils.randomInt( 5 ) + 1);
				game.handleMessage ( data );
				break;
			case 29:
				switch (GameLogic.gameMode) {
					case 0:
						// In mode 0 the reply is worked out off the calling thread: it is 30 if
						// the measure is below -70, and 31 otherwise.
						Thread t = new Thread() {
							public final void run() {
								byte[] data = { 31 };
								
								if (Sensor.measure (Board.pointStates) < -70)
									data[0] = 30;
								game.handleMessage (data);
							}
						};
						t.start ();
						break;
					default:
						game.handleMessage (data);
						break;
				}
				break;
			case 31:
				switch (GameLogic.gameMode) {
					case 0:
						// In mode 0 this does the same as the roll branch of sendData.
						Board.setDie (-1, (byte) 3);
						byte netData[] = { 28 };
						GameLogic.connection.sendCommand (netData);
						break;
					default:
						game.handleMessage (data);
						break;
				}
				break;
			case 30:
				game.handleMessage (data);
		}
		return 0;
	}

	
	public final void disconnect () {}

	
	public final int getChannelType () {
		return 0;
	}

}
//===============================================================
