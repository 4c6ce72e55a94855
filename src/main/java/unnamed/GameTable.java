/*
 * Keeps the client-side state of a four-seat card table and reacts to server messages routed
 * through onTableEvent, updating seats, hands and scores and telling the GameCanvas host what to
 * repaint. Seat index 0 is treated as the local seat: its hand lives in handCards, and playCards,
 * pass and the ready, exit and trustee methods build the outgoing packets for it. Hand
 * classification in getCardType drives both the local check before a play (together with
 * compareHands) and the hint search in playSelected. The hint helpers keep their progress between
 * calls in currentRank, sequenceStart, straightStart and searchState. Stage changes go through
 * setStage, which reports the new stage to the host last, and a closed round passes through stage
 * 5 back to stage 1.
 */
package unnamed;

public final class GameTable implements TableListener{
  private GameCanvas host;
  /**
   * Time in ms of the last keep-alive; onTick sends another once more than 59000 ms have passed,
   * and updateSeats restarts the count from the current clock.
   */
  private long lastKeepAlive;
  /**
   * Set by updateSeats when the seat number is above 3 or the table reports watchers, and cleared
   * by onRoundEnd and clearRoundState; while it or trueWatch is set, setTrustee, setWaitTime,
   * setHostMode, trusteeAction and sendContinue do nothing.
   */
  public boolean watchMsg;
  /**
   * Set only when updateSeats gets a seat number above 3; it makes onDeal and onPlay use
   * placeholder cards for seat 0 while its tabPic is 0, and it stops playCards, pass, submitHand,
   * autoAction and sendExitVote.
   */
  public boolean trueWatch;
  /**
   * Written into the seat field of every outgoing packet; updateSeats sets it from the table seat
   * (minus 4 above 3), begin overwrites it with seats[0].uid, and onExitReply compares a packet
   * uid with it.
   */
  public int mySeat;
  public SeatInfo[] seats;
  /**
   * Ready marks filled by onSeatJoin; when all four are true the stage moves to 2, and entering
   * stage 1 or resetRound clears them.
   */
  public boolean[] seatReady;
  /**
   * Index of the seat whose turn it is, found from a uid in onDeal and onPlay; it is -1 when that
   * uid matches no seat, which onRoundEnd checks before starting the timer.
   */
  public int currentSeat;
  /**
   * Table phase: 0 after resetRound or clearRoundState, 1 while waiting for ready, 2 once all four
   * are ready, 4 during play, and 5 only briefly while a round is closed; autoAction acts
   * differently in 1 and 4.
   */
  public int stage;
  public boolean turnOpen;
  /**
   * Local hand sprites; only the first seats[0].handCount entries are live. The constructor does
   * not create this array, so it must be assigned before onDeal, which rejects a deal larger than
   * its length.
   */
  public CardSprite[] handCards;
  /**
   * Read from every deal; when false, playCards sends without classifying or comparing the
   * selection, and submitHand does nothing.
   */
  public boolean rulesOn;
  /**
   * True when the next play leads freely: onDeal sets it, and onPlay sets it again when a pass
   * brings the turn back to lastLeader; playCards skips compareHands while it is true.
   */
  public boolean roundOver;
  public boolean hasPlayed;
  /**
   * Deck multiplier from readBet; onDeal derives cardsPerSeat = 52 * unit / 4 (13 for 1, 26 for
   * 2), and onDealRound scales its score thresholds by it.
   */
  public int unit;
  /**
   * Compared in onDealRound with 0, 250 * unit and 500 * unit to pick the scoring rule; any other
   * value awards no points.
   */
  public int bidLevel;
  public int cardsPerSeat;
  /**
   * True from the moment playCards or pass builds a packet until onPlay reports a play by seat 0
   * or resetRound runs; both senders return early while it is set, so one move is sent at a time.
   */
  public boolean pending;
  public int roundFlag;
  /**
   * Per-seat points for the current round, indexed by seat; onPlay adds plays and merges teams,
   * applyLevelBonus moves the bonus, and onDealRound adds entries 0 and 1 to seatTotals.
   */
  public int[] scores;
  /**
   * The four values from a play packet's result block; bonusKind reads entries 0, 1 and 3, and
   * applyLevelBonus the parity of entry 0.
   */
  public int[] seatRanks;
  /**
   * Cards each seat showed last, one row per seat with room for 26 (clearCards walks that many);
   * seats[i].playedCount says how many are live. The constructor does not create it.
   */
  public CardSprite[][] seatCards;
  /**
   * Seat index of the most recent non-empty play, -1 after a reset; compareHands and every hint
   * search read that seat's row of seatCards as the hand to beat.
   */
  public int lastLeader;
  public int[] seatLevels;
  public int[] seatFlags;
  /**
   * Two team totals carried across rounds, since resetRound leaves them alone; onScores overwrites
   * them and onDealRound adds round scores to them.
   */
  public int[] seatTotals;
  public int round;
  public int extraCount;
  /**
   * Names in the order play-maker, seat two after, seat one after, seat three after, written when
   * a play packet carries final results; cardPointsOf finds seats by these names.
   */
  private String[] seatNameOrder;
  /**
   * Score summary rows: row 0 for the play-maker's pair and row 1 for the other pair; column 4 of
   * both rows holds the amount from applyLevelBonus, and row 1 columns 2 and 3 hold card points.
   */
  private int[][] scoreTable;
  public boolean drawFlag;
  public boolean tie;
  public boolean scoreDirty;
  /**
   * Points each seat gained or lost in the last onDealRound, kept beside seats[i].points.
   */
  public int[] scoreDelta;
  /**
   * Scratch copies made by collectSelected so classifying the selection can sort and rewrite ranks
   * without touching handCards.
   */
  public CardSprite[] selectedCards;
  public CardSprite[] prevCards;
  public int selectedCount;
  /**
   * Set for a seat that sent an empty play while still holding cards; cleared for the other seats
   * when the turn comes back to lastLeader.
   */
  public boolean[] passed;
  /**
   * Set by autoAction in stage 4; once set, confirmTrustee(true) no longer shows its confirmation
   * dialog.
   */
  private boolean trusteeRequested;
  /**
   * Counts added from status packets for the local seat; confirmTrustee refuses to leave trustee
   * mode once it exceeds 4, and restart and onDealRound zero it.
   */
  private int trusteeCount;
  /**
   * One outgoing packet held while a dialog waits for the user; replyExit or sendPendingPacket
   * sends and clears it, and a newer request replaces it.
   */
  private Packet pendingPacket;
  /**
   * Phase flags of the hint search in playSelected: myTurnActive runs the same-type search,
   * wantsPass the straight-flush search, lostRound the 10-7-2 search and endedFlag the bomb
   * search. A failed single, pair, triple, chain, combo, airplane or straight search sets
   * lostRound, a failed 10-7-2 search sets endedFlag, and a failed bomb search sets myTurnActive
   * again.
   */
  public boolean myTurnActive;
  public boolean wantsPass;
  public boolean lostRound;
  public boolean endedFlag;
  /**
   * Which phase produced a suggestion this turn: 0 same type, 1 straight flush, 2 10-7-2, 3 bomb;
   * cleared by playCards and pass, and read by submitHand to decide on a second try.
   */
  public boolean[] actionFlags;
  /**
   * Progress of the current hint search: the top rank of the last suggestion, or for bombs the
   * index of the last chosen run; -1 means start from the leader's cards.
   */
  public int currentRank;
  /**
   * Positions in the lists of rank-10, rank-7 and rank-2 cards that playSpecialPlay steps through
   * like an odometer; -1 before the first suggestion.
   */
  public int tenIndex;
  public int sevenIndex;
  public int twoIndex;
  /**
   * Suit at which playStraightFlush and playSpecialPlay resume; -1 means use their default
   * starting suit.
   */
  public int sequenceStart;
  /**
   * Eight slots of triple start positions found by playTripleCombo and playTripleWithPair, in
   * order of falling hand position; -1 marks an empty slot and the end of the list.
   */
  public int[] straightStart;
  /**
   * Two-part cursor of the combo searches. For playTripleCombo and playTripleWithPair entry 0
   * picks a slot of straightStart and entry 1 the hand position of the attached card; for
   * playAirplane entry 0 is the top triple rank and entry 1 the attachment window offset. -1 means
   * not started.
   */
  public int[] searchState;
  
  /**
   * Builds the four seats and the fixed-size buffers; handCards and seatCards stay null here, and
   * cardsPerSeat, stage and currentSeat keep their defaults until resetRound.
   */
  public GameTable(GameCanvas host) {
    this.actionFlags = new boolean[4];
    this.straightStart = new int[8];
    this.searchState = new int[2];
    this.host = host;
    this.lastKeepAlive = 0L;
    this.watchMsg = false;
    this.trueWatch = false;
    this.mySeat = 0;
    this.seats = new SeatInfo[4];
    this.seatReady = new boolean[4];
    for(int i = 0; i < 4; ++i) {
      this.seats[i] = new SeatInfo();
      this.seatReady[i] = false;
    }
    this.rulesOn = true;
    this.roundOver = false;
    this.hasPlayed = false;
    this.pending = false;
    this.roundFlag = 0;
    this.lastLeader = -1;
    this.scores = new int[4];
    this.seatRanks = new int[4];
    this.seatLevels = new int[4];
    this.seatFlags = new int[4];
    this.seatTotals = new int[2];
    this.round = 0;
    this.extraCount = 0;
    this.seatNameOrder = new String[4];
    this.scoreTable = new int[2][5];
    this.drawFlag = false;
    this.tie = false;
    this.scoreDirty = false;
    this.scoreDelta = new int[4];
    this.selectedCards = new CardSprite[26];
    this.prevCards = new CardSprite[26];
    this.selectedCount = 0;
    this.searchState[0] = -1;
    this.searchState[1] = -1;
    for(int i = 0; i < 8; i++) {
      this.straightStart[i] = -1;
    }
    this.myTurnActive = true;
    this.wantsPass = false;
    this.lostRound = false;
    this.endedFlag = false;
    this.currentRank = -1;
    this.tenIndex = -1;
    this.sevenIndex = -1;
    this.twoIndex = -1;
    this.sequenceStart = -1;
    this.passed = new boolean[4];
    this.trusteeRequested = false;
  }
  
  /**
   * Clears per-round state but leaves seat points, seatTotals, round, scoreTable, drawFlag and the
   * card sprites alone, so totals carry into the next round. It clears scoreDirty as well.
   */
  public final void resetRound() //reset chronically used values
  {
    for(int i = 0; i < 4; ++i) {
      this.seatReady[i] = false;
      this.scores[i] = 0;
      this.seatRanks[i] = -1;
      this.seatNameOrder[i] = "";
    }
    this.currentSeat = 0;
    this.stage = 0;
    this.turnOpen = true;
    this.rulesOn = true;
    // A default of 13 until the next deal recomputes it from unit.
    this.cardsPerSeat = 13;
    this.pending = false;
    this.roundFlag = 0;
    this.lastLeader = -1;
    this.selectedCount = 0;
    this.searchState[0] = -1;
    this.searchState[1] = -1;
    this.scoreDirty = false;
    this.myTurnActive = true;
    this.wantsPass = false;
    this.lostRound = false;
    this.endedFlag = false;
    this.currentRank = -1;
    this.tenIndex = -1;
    this.sevenIndex = -1;
    this.twoIndex = -1;
    this.sequenceStart = -1;
    for(int i = 0; i < 4; ++i) {
      this.passed[i] = false;
    }
  }
  
  /**
   * Routes each server message to its handler by code; codes not listed are ignored, and the
   * result is true whatever the handler returned.
   */
  public final boolean onTableEvent(int eventId, Packet packet) {
    switch(eventId) {
      case -2147483093: {
        this.onSeatFlags(packet);
        break;
      }
      case -2147483110: {
        this.onEntrustedResult(packet);
        break;
      }
      case -2147483109: {
        this.onSeatStatus(packet);
        break;
      }
      case -2147373055: {
        this.onSeatJoin(packet);
        break;
      }
      case -2147373045: {
        this.onRoundEnd(packet);
        break;
      }
      case -2147373039: {
        this.onSeatsClear(packet);
        break;
      }
      case 553: {
        this.onTrusteeOn(packet);
        break;
      }
      case 554: {
        this.onTrusteeOff(packet);
        break;
      }
      case 110593: {
        this.onDeal(packet);
        break;
      }
      case 110595: {
        this.onPlay(packet);
        break;
      }
      case 110598: {
        this.onDealRound(packet);
        break;
      }
      case 110599: {
        this.onTurnOpen(packet);
        break;
      }
      case 110600: {
        this.onExitRequest(packet);
        break;
      }
      case 110601: {
        this.onExitReply(packet);
        break;
      }
      case 110602: {
        this.onUpdateSeat(packet);
        break;
      }
      case 110605: {
        this.readBet(packet);
        break;
      }
      case 110606: {
        this.onTimeoutEnd(packet);
        break;
      }
      case 110608: {
        this.onScores(packet);
        break;
      }
    }
    return true;
  }
  
  /**
   * @param uid uid
   * @return seatIndex
   */
  public final int findSeat(final int uid) {
    // Linear search over the four seats: callers pass uids read from packets and, in onScores,
    // onDealRound and onPlay, loop counters or uid arithmetic, all compared with seats[i].uid as
    // they are. The first match wins; no match logs and gives -1.
    int i = 0;
    while(i < 4) {
      if(this.seats[i].uid == uid) {
        return i;
      }
      ++i;
    }
    System.out.println(new StringBuffer().append("Error not exec here SeatToSide nSeat =").append(uid).toString());
    return -1;
  }
  
  /**
   *  seat to uid
   */
  public final int seatUid(final int n) {
    // Indexes outside 0..3 give -1. applyLevelBonus uses the returned uid to index scores, so
    // there the uids must lie in 0..3.
    return (n >= 0 && n < 4) ? this.seats[n].uid : -1;
  }
  
  private final synchronized boolean readBet(Packet packet){
    // Only stores the two values; onDeal reads unit when it sizes the hands, so this message has
    // to arrive before the deal for cardsPerSeat to be right.
    unit = packet.readInt(8);
    bidLevel = packet.readInt(12);
    return true;
  }
  
  private final synchronized boolean onSeatJoin(Packet packet) {
    int i;
    // The int at offset 12 is the joining uid; an unknown uid rejects the message before anything
    // changes.
    if((i = this.findSeat(packet.readInt(12))) == -1) {
      return false;
    }
    this.seats[i].status = 2;
    this.host.repaintRegion(i);
    this.seatReady[i] = true;
    // For seat 0 the ready button is hidden and, unless a watch flag is set, focus moves to
    // command button 6.
    if(i == 0) {
      this.host.setReadyButton(false, false);
      this.scoreDirty = false;
      if(!this.trueWatch && !this.watchMsg) {
        this.host.table.activate(this.host.commandBar);
        this.host.commandBar.select(this.host.commandButtons[6]);
      }
    }
    int l;
    // Empty-body loop: l stops at the first seat not ready, so it reaches 4 only when all four are
    // ready.
    for(l = 0; l < 4 && this.seatReady[l]; ++l) {}
    if(l >= 4) {
      this.setStage(2);
    }
    return true;
  }
  
  /**
   * Sends the ready message and then the seat update carrying seats[0].tabPic; the second send
   * happens even if the first failed, but only the first result is returned and only it hides the
   * ready button and pauses the timer.
   */
  public final boolean sendContinue() {
    if (!this.trueWatch && !this.watchMsg) {
      final Packet packet = new Packet(64);
      // Packets start with the message code at offset 0 and the body length (total size minus the
      // 8 header bytes) at offset 4, here 64 - 8 = 56.
      packet.writeInt(0, -2147373055);
      packet.writeInt(4, 56);
      packet.writeInt(12, this.mySeat);
      final boolean b = this.host.context.connection.send(packet.data, 0, 64);
      if (b) {
        this.host.setReadyButton(false, false);
        this.setTrustee(false, 60);
      }
      final Packet packet2 = new Packet(20);
      packet2.writeInt(0, 110602);
      packet2.writeInt(4, 12);
      packet2.writeShort(8, (short)this.mySeat);
      packet2.writeInt(12, this.seats[0].tabPic);
      packet2.writeInt(16, 0);
      ImageUtil.screenState.hosted = (this.seats[0].tabPic != 0);
      this.host.context.connection.send(packet2.data, 0, 20);
      return b;
    }
    System.out.println(new StringBuffer().append("Enter sendContinue m_bTrueWatch =").append(this.trueWatch).append("m_bWatchMsg").append(this.watchMsg).toString());
    return false;
  }
  
  /**
   * Stores a new tabPic for seat 0 and tells the server; it returns false without sending when a
   * watch flag is set or the value is unchanged, so repeated calls with the same value send once.
   */
  public final boolean setHostMode(int nTabPic) {
    if (this.watchMsg || this.trueWatch) {
      return false;
    }
    if (this.seats[0].tabPic == nTabPic) {
      return false;
    }
    this.seats[0].tabPic = nTabPic;
    // Keeps the shared screen flag in step with tabPic; nonzero means hosted.
    ImageUtil.screenState.hosted = (nTabPic != 0);
    final Packet packet = new Packet(20);
    packet.writeInt(0, 110602);
    packet.writeInt(4, 12);
    packet.writeShort(8, (short)this.mySeat);
    packet.writeInt(12, nTabPic);
    packet.writeInt(16, 0);
    return this.host.context.connection.send(packet.data, 0, 20);
  }
  
  /**
   * Clears hand and played counts and scores for another hand and sends ready through
   * sendContinue; it returns true whether or not the send worked, and trusteeCount is zeroed only
   * after sending.
   */
  public final boolean restart() {
	int n;
    this.hasPlayed = false;
    this.setWaitTime(0);
    for(n=0; n < 4; n = n + 1) {
    	this.seats[n].handCount = 0;
    	this.seats[n].playedCount = 0;
    	this.scores[n] = 0;
    }
    this.roundFlag = 0;
    this.sendContinue();
    this.trusteeCount = 0;
    return true;
  }
  
  public final void begin() {
    // Adopts seats[0].uid as mySeat, zeroes points and deltas, then resets the round before
    // entering stage 1; recalc follows each points change so the seat's derived values match.
    this.mySeat = this.seats[0].uid;
    for(int i = 0; i < 4; ++i) {
      this.seats[i].points = 0;
      this.seats[i].recalc();
      this.scoreDelta[i] = 0;
    }
    this.resetRound();
    this.setStage(1);
  }
  
  /**
   * host.handleCommand runs last. For stage 5 it therefore fires after leaveTable has already
   * moved stage to 1 and reported stage 1.
   */
  private final void setStage(final int newStage) {
    this.stage = newStage;
    switch(newStage) {
      case 1: {
        // Entering stage 1 clears the ready marks, so onSeatJoin has to collect all four again.
        for(int i = 0; i < 4; ++i) {
          this.seatReady[i] = false;
        }
        break;
      }
      case 4: {
        this.host.refreshState();
        this.host.repaintRegion(10);
        break;
      }
      case 5: {
        this.leaveTable();
        break;
      }
    }
    this.host.handleCommand(newStage);
  }
  
  private final synchronized boolean onDeal(Packet packet) {
	// Offset 44 holds the uid of the seat to act first (matched by findSeat below), offset 48 the
	// rules switch, and one byte per card id follows from offset 52.
	int dealtLevel = packet.readInt(44);
    this.rulesOn = (packet.readInt(48) != 0);
    // Example: unit 2 gives 52 * 2 / 4 = 26 cards for each seat.
    this.cardsPerSeat = 52 * this.unit / 4;
    for(int i = 0; i < 4; ++i) {
      this.seats[i].handCount = this.cardsPerSeat;
      this.seats[i].status = 0;
      this.host.repaintRegion(i);
    }
    int cardId =52;
    if(this.cardsPerSeat < 0 || this.cardsPerSeat > this.handCards.length) {
      return false;
    }
    // With trueWatch set and seat 0 not hosted, the packet's card bytes are not read; every slot
    // gets id 52 instead.
    if(this.trueWatch && this.seats[0].tabPic == 0) {
      for(int i = 0; i < this.cardsPerSeat; ++i) {
        this.dealCard(this.handCards[i], cardId, i);
        this.handCards[i].enabled = true;
      }
    } else {
      for(int i = 0; i < this.cardsPerSeat; ++i) {
        cardId = packet.readByte(52 + i);
        this.dealCard(this.handCards[i], cardId, i);
        this.handCards[i].enabled = true;
      }
    }
    this.sortCards(this.handCards, this.seats[0].handCount, false, 0);
    this.host.repositionHand();
    // A fresh deal starts with a free lead, and any pending move is dropped.
    this.roundOver = true;
    this.pending = false;
    this.currentSeat = this.findSeat(dealtLevel);
    // readOnly contexts skip the started flag and button refresh, but the stage still moves to 4.
    if(!this.host.context.readOnly) {
      this.host.gameStarted = true;
      this.host.refreshButtons();
      this.host.repaintRegion(10);
    }
    this.setStage(4);
    return true;
  }
  
  /**
   * Sorts the first n cards. Before sorting, each card's group is set to the
   * number of cards among them that share its rank.
   */
  public final void sortCards(final CardSprite[] array, final int n, final boolean sortAscending, final int sortMode) {
    // sortMode and sortAscending are static on CardSprite, so they are set just before sortRange
    // and stay in force for later sorts until changed.
    CardSprite.sortMode = sortMode;
    for(int i=0; i<n; ++i) {
      array[i].group = -1;
    }
    for(int i = 0; i < n; ++i) {
      // Ranks already counted keep their size, so each rank is counted once; example: ranks 5, 9,
      // 5 give groups 2, 1, 2.
      if(array[i].group == -1) {
        final int nRank = array[i].rank;
        int groupSize = 0;
        for(int k=0; k<n; ++k) {
        	if(array[k].rank == nRank) groupSize++;
        }
        for(int k=0; k<n; ++k) {
        	if(array[k].rank == nRank) {
        		array[k].group = groupSize;
        	}
        }
      }
    }
    CardSprite.sortAscending = sortAscending;
    // Inclusive bounds; with n = 0 this passes 0 and -1.
    CardSprite.sortRange(array, 0, n - 1);
  }
  
  public final void sortCardsBy(final CardSprite[] array, final int n) {
    this.sortCards(array, n, false, 0);
  }
  
  /**
   * Resets a sprite to a card id and derives suit and rank from id mod 54: below 52, suit = n / 13
   * and rank = n % 13 (id 27 gives suit 2, rank 1); 52 and 53 get suit 52 or 53 and rank 13 or 14,
   * which hasJoker detects by suit. Ids from 54 up repeat the same faces. The sprite is left
   * disabled and unselected for the caller to enable.
   */
  private final void dealCard(final CardSprite cardSprite, final int id, final int index) {
    cardSprite.setId(id);
    cardSprite.index = index;
    cardSprite.enabled = false;
    cardSprite.selected = false;
    final int n = id % 54;
    if(n < 52) {
      cardSprite.suit = n / 13;
      cardSprite.rank = n % 13;
    } else {
      cardSprite.suit = n;
      cardSprite.rank = n - 52 + 13;
    }
  }
  
  private final synchronized boolean onPlay(Packet packet) {
    // Layout: offset 8 uid of the player, 12 uid of the next seat, 16 card count, 20 base value,
    // 24..36 four result values, 40 extra, 48 round flag, then one int per card id from 52.
    // playCards and pass write the same offsets.
    this.setWaitTime(0);
    int i = packet.readInt(8);
    int nextUid = packet.readInt(12);
    int cardCount = packet.readInt(16);
    int base = packet.readInt(20);
    int multiples[] = new int[4];
    for(int n = 0; n < multiples.length; ++n) {
      multiples[n] = packet.readInt(24 + 4 * n);
    }
    int extra = packet.readInt(40);
    this.roundFlag = packet.readInt(48);
    int seatIdx = this.findSeat(i);
    // These checks come before any state changes, so a bad seat or count drops the message whole.
    if(seatIdx == -1 || cardCount < 0 || cardCount > this.seatCards[seatIdx].length) {
      return false;
    }
    this.setTrustee(false, 60);
    this.host.repaintRegion(13);
    // A last result value other than -1 marks final results: ranks are stored and scores are
    // merged per team, with seats i and i + 2 (mod 4) on one team and i + 1 and i + 3 on the
    // other.
    if (multiples[3] != -1) {
      this.hasPlayed = true;
      for (int j=0; j<4; ++j){
        this.seatRanks[j] = multiples[j];
      }
      this.scores[this.findSeat(i % 4)] += base;
      this.seatNameOrder[0] = this.seats[i % 4].name;
      this.seatNameOrder[1] = this.seats[(i + 2) % 4].name;
      this.seatNameOrder[2] = this.seats[(i + 1) % 4].name;
      this.seatNameOrder[3] = this.seats[(i + 3) % 4].name;
      this.scoreTable[0][0] = this.scores[this.findSeat(i % 4)];
      this.scoreTable[0][1] = this.scores[this.findSeat((i + 2) % 4)];
      this.scoreTable[0][2] = 0;
      this.scoreTable[0][3] = 0;
      this.scoreTable[1][0] = this.scores[this.findSeat((i + 1) % 4)];
      this.scoreTable[1][1] = this.scores[this.findSeat((i + 3) % 4)];
      // Each partner ends with the pair's sum, e.g. 30 and 20 both become 50; the other pair is
      // summed the same way, and then each of its members loses extra.
      int partner = this.scores[this.findSeat(i % 4)] + this.scores[this.findSeat((i + 2) % 4)];
      this.scores[this.findSeat(i % 4)] = partner;
      this.scores[this.findSeat((i + 2) % 4)] = partner;
      partner = this.scores[this.findSeat((i + 1) % 4)] + this.scores[this.findSeat((i + 3) % 4)];
      this.scores[this.findSeat((i + 1) % 4)] = partner;
      this.scores[this.findSeat((i + 3) % 4)] = partner;
      this.scores[this.findSeat((i + 1) % 4)] -= extra;
      this.scores[this.findSeat((i + 3) % 4)] -= extra;
      this.applyLevelBonus();
    }  else if (base > 0) {
      this.scores[this.findSeat((i + 1) % 4)] += base;
      this.host.repaintRegion(this.findSeat((i + 1) % 4));
    }
    int bitOffset = 52;
    for(int k=0;k<cardCount;k++) {
      int cardId = packet.readInt(bitOffset);
      this.dealCard(this.seatCards[seatIdx][k], cardId, k);
      this.seatCards[seatIdx][k].enabled = true;
      bitOffset+=4;
    }
    this.sortCardsBy(this.seatCards[seatIdx], cardCount);
    this.seats[seatIdx].playedCount = cardCount;
    this.host.repositionCard(seatIdx, this.seats[seatIdx].playedCount);
    // Only seat 0's hand is shrunk here; other seats' handCount drops by cardCount further down.
    if(cardCount > 0 && seatIdx == 0) {
      int handCount = this.seats[seatIdx].handCount;
      // With placeholder cards the identity of the removed cards does not matter, so the last
      // cardCount slots are disabled; e.g. handCount 10 and 3 cards leave 7.
      if(this.trueWatch && this.seats[seatIdx].tabPic == 0) {
        int start;
        for(int k = start = Math.max(0, handCount - cardCount); k < handCount; ++k) {
          this.handCards[k].enabled = false;
        }
        this.seats[seatIdx].handCount = start;
      } else {
        int cardIndex = 0;
        int played=0;
        // Each played id is found in the hand, the last live card's id moves into its slot and the
        // last slot is blanked to 52, shrinking the hand by one; hand a, b, c, d playing b becomes
        // a, d, c before the re-sort.
        while(played<cardCount) {
          final int cardNumber = seatCards[0][played].id;
          // A played id missing from the hand stops with false; cards already removed stay removed
          // and the stage does not advance.
          if((cardIndex = this.findCardIndex(this.handCards, this.seats[0].handCount, cardNumber)) == -1) {
            System.out.println(new StringBuffer().append("Error onTakeout getNumberbycardwhat return -1 nValue =").append(cardNumber).toString());
            return false;
          }
          int lastId = this.handCards[handCount - 1].id;
          this.handCards[cardIndex].setId(lastId);
          this.handCards[handCount - 1].setId(52);
          this.handCards[handCount - 1].enabled = false;
          --this.seats[0].handCount;
          handCount = this.seats[0].handCount;
          played++;
        }
        this.sortCardsBy(this.handCards, this.seats[0].handCount);
      }
      this.host.repositionHand();
    } else if(cardCount == 0 && this.seats[seatIdx].handCount != 0) {
      this.passed[seatIdx] = true;
    }
    this.currentSeat = this.findSeat(nextUid);
    // When the turn returns after a pass to the seat that last played cards, the trick is over:
    // the next lead is free, and every seat but the passing one loses its pass mark and shown
    // cards.
    if(cardCount == 0 && !this.roundOver && this.lastLeader == this.currentSeat) {
      this.roundOver = true;
      for(int seat = 0; seat < 4; ++seat) {
    	  if(seat != seatIdx) {
    		  passed[seat] = false;
    		  this.host.clearSide(seat);
    		  seats[seat].playedCount = 0;
    	  }
      }
    } else {
      // Any non-empty play makes its seat the one to beat and ends a free lead.
      if (cardCount > 0) {
    	  lastLeader = seatIdx;
      }
      if (roundOver && cardCount > 0) {
    	  roundOver = false;
      }
    }
    // The server echoing seat 0's move releases pending so the local player can act again.
    if(seatIdx == 0) {
      this.pending = false;
      this.host.setTurnButtons(false, false);
      this.host.repaintRegion(17);
    }
    if (seatIdx != 0) {
      this.seats[seatIdx].handCount -= cardCount;
    }
    this.host.repaintRegion(seatIdx);
    this.setStage(4);
    return true;
  }
  
  private final int findCardIndex(final CardSprite[] array, final int count, final int id) {
    for (int i = 0; i < count; ++i) {
      if (array[i].id == id) {
        return i;
      }
    }
    return -1;
  }
  
  private final synchronized boolean onRoundEnd(Packet packet) {
    // Clears watchMsg and, in stage 4, restarts the 60-second timer for currentSeat when it is
    // valid and still holds cards.
    this.watchMsg = false;
    if(this.stage == 4){
      if(this.currentSeat >= 0 && this.currentSeat < 4 && this.seats[this.currentSeat].handCount > 0){
      	host.selectTimer(this.currentSeat);
      	this.setTrustee(true, 60);
      }
      if(!this.host.context.readOnly){
        this.host.gameStarted = true;
      }
    }
    // Unless trueWatch is set, re-announces seat 0's tabPic with the same seat-update packet that
    // sendContinue uses.
    if(!this.trueWatch){
      final Packet packet2 = new Packet(20);
      packet2.writeInt(0, 110602);
      packet2.writeInt(4, 12);
      packet2.writeShort(8, (short)this.mySeat);
      packet2.writeInt(12, this.seats[0].tabPic);
      packet2.writeInt(16, 0);
      ImageUtil.screenState.hosted = (this.seats[0].tabPic != 0);
      this.host.context.connection.send(packet2.data, 0, 20);
    }
    this.host.table.activate(this.host.commandBar);
    // Focus goes to command button 0 when it is enabled, otherwise to button 6.
    if(this.host.commandButtons[0].enabled){
      this.host.commandBar.select(this.host.commandButtons[0]);
    }else{
      this.host.commandBar.select(this.host.commandButtons[6]);
    }
    this.host.repaintRegion(10);
    this.host.refreshButtons();
    this.host.refreshState();
    return true;
  }
  
  private final synchronized boolean onUpdateSeat(Packet packet){
    // The seat comes as a short at offset 8 and is matched as a uid; tabPic is stored for any
    // known seat.
    int seatIdx = this.findSeat(packet.readShort(8));
    if(seatIdx == -1){
      return false;
    }
    this.seats[seatIdx].tabPic = packet.readInt(12);
    // For trueWatch on seat 0 the message also carries the hand: a count at 16 and one byte per
    // card from 20. Only this case returns true.
    if(this.trueWatch && seatIdx == 0){
      int cardCount = packet.readInt(16);
      if(cardCount < 0 || cardCount > this.handCards.length){
        return false;
      }
      for(int k=0;k<cardCount;k++){
        int cardId = packet.readByte(20 + k);
        // A byte of -1 becomes id 52, the id that clearCards uses for an empty slot.
        if(cardId == -1) cardId = 52;
        this.dealCard(this.handCards[k],cardId,k);
        this.handCards[k].enabled = true;
      }
      this.sortCardsBy(this.handCards,cardCount);
      this.host.repositionHand();
      return true;
    }
    return false;
  }
  
  private final synchronized boolean onScores(Packet packet) {
    // For k = 0..3 reads a level from 8 + 4k, stored both in seatLevels and as the seat's points,
    // and a flag from 24 + 4k; seats are found by passing k to findSeat, so seat uids have to
    // match these numbers. Round and extra count come from 40 and 44.
    int k=0;
    while(k<4){
    int l;
    this.seatLevels[this.findSeat(k)] = (l = packet.readInt(8 + k * 4));
    this.seats[findSeat(k)].points = l;
    this.seats[findSeat(k)].recalc();
    this.seatFlags[this.findSeat(k)] = packet.readInt(24 + k * 4);
    k++;
    }
    k=0;
    while(k<2){
    // Two team totals from 48 and 52; the team slot is the found seat index mod 2.
    this.seatTotals[this.findSeat(k) % 2] = packet.readInt(48 + k * 4);
    k++;
    }
    this.round = packet.readInt(40);
    this.extraCount = packet.readInt(44);
    return true;
  } 
  
  private final synchronized boolean onSeatsClear(Packet packet) {
    for(int i=0;i<4;i++){
      this.findSeat(i);
    }
    return true;
  }
  
  private final synchronized boolean onTurnOpen(Packet packet){
    this.turnOpen = (packet.readInt(8) != 0);
    return true;
  }
  
  /**
   * Closes a round: shows the other seats' final cards, adds the round to the team totals, scores
   * it by bidLevel and then leaves the table through stage 5.
   */
  private final synchronized boolean onDealRound(Packet packet) {
    int seatIdx = 0;
    int k=0;
    int cardCounts[] = new int[4];
    int seatCount = packet.readInt(8);
    // Counts per seat sit at 80 + 4i and are all validated before any card is read, so a bad count
    // rejects the packet with nothing changed.
    if(seatCount < 0 || seatCount > cardCounts.length){
      return false;
    }
    for(int i=0;i<seatCount;i++){
      cardCounts[i] = packet.readInt(80 + i * 4);
      if(cardCounts[i] > 0){
        int idx = this.findSeat(i);
        if(idx == -1 || cardCounts[i] > this.seatCards[idx].length){
          return false;
        }
      }
    }
    int cardId1;
    k = 96; 
    for(int i = 0; i < seatCount; ++i){
      if(cardCounts[i] > 0){ //cards for that seat
        seatIdx = this.findSeat(i);
        // Card ids follow from offset 96 in seat order, 4 bytes each; seat 0's ids are not applied
        // but still advance the offset, so later seats line up.
        for(int j = 0; j < cardCounts[i]; j++,k+=4){
        	cardId1 = packet.readInt(k);
        	if(seatIdx !=0 ){
        		dealCard(this.seatCards[seatIdx][j], cardId1, j);
        		this.seatCards[seatIdx][j].enabled = true;              	
        	}
        }
        this.seats[seatIdx].playedCount = cardCounts[i];
        this.host.repositionCard(seatIdx, this.seats[seatIdx].playedCount);
      }
    }
    // seatTotals accumulates across rounds, and round counts closed rounds.
    this.seatTotals[0] += this.scores[0];
    this.seatTotals[1] += this.scores[1];
    ++this.round;
    // These cells get the card points of the cards shown by the other
    // team's two players.
    this.scoreTable[1][2] = this.cardPointsOf(this.seatNameOrder[2]);
    this.scoreTable[1][3] = this.cardPointsOf(this.seatNameOrder[3]);
    int[] points = {0, 0, 0, 0};
    this.scoreDirty = true;
    // bidLevel 0 scores by margin. Example with unit 1: totals 180 and 60 differ by 120 > 100, so
    // seats 0 and 2 get +3 and seats 1 and 3 get -3; a margin of 70 gives ±2, 30 gives ±1, and
    // equal totals give nothing.
    if(this.bidLevel == 0){
      if(this.seatTotals[0] > this.seatTotals[1]){
        if(this.seatTotals[0] - this.seatTotals[1] > 100*this.unit){
          points[0] =  3;
          points[1] = -3;
          points[2] =  3;
          points[3] = -3;
        }else if(this.seatTotals[0] - this.seatTotals[1] > 50*this.unit){
          points[0] =  2;
          points[1] = -2;
          points[2] =  2;
          points[3] = -2;
        }else{
          points[0] =  1;
          points[1] = -1;
          points[2] =  1;
          points[3] = -1;
        }
      }else if(this.seatTotals[0] < this.seatTotals[1]){
        if(this.seatTotals[1] - this.seatTotals[0] > 100*this.unit){
          points[0] = -3;
          points[1] =  3;
          points[2] = -3;
          points[3] =  3;
        }else if(this.seatTotals[1] - this.seatTotals[0] > 50*this.unit){
          points[0] = -2;
          points[1] =  2;
          points[2] = -2;
          points[3] =  2;
        }else{
          points[0] = -1;
          points[1] =  1;
          points[2] = -1;
          points[3] =  1;
        }
      }else{
        points[0] = 0;
        points[1] = 0;
        points[2] = 0;
        points[3] = 0;
      }
      this.scoreDirty = true;
      this.turnOpen = true;
      this.drawFlag = false;
    }else if(this.bidLevel == 250 * this.unit){
      if(this.seatTotals[0] < 250 * this.unit && this.seatTotals[1] < 250 * this.unit){
        this.turnOpen = false;
        this.drawFlag = true;
      }else{
        if(this.seatTotals[0] > this.seatTotals[1]){
          points[0] =  10;
          points[1] = -10;
          points[2] =  10;
          points[3] = -10;
          this.tie = false;
          this.drawFlag = false;
        }else if(this.seatTotals[0] < this.seatTotals[1]){
          points[0] = -10;
          points[1] =  10;
          points[2] = -10;
          points[3] =  10;
          this.tie = false;
          this.drawFlag = false;
        }else{
          this.tie = true;
          this.drawFlag = true;
        }
        if(!this.tie){
          ++this.extraCount;
          this.scoreDirty = true;
          this.turnOpen = true;
        }else{
          this.turnOpen = false;
        }
      }
    }else if(this.bidLevel == 500 * this.unit){
      if(this.seatTotals[0] < 500 * this.unit && this.seatTotals[1] < 500 * this.unit){
        this.turnOpen = false;
        this.drawFlag = true;
      }else{
        if(this.seatTotals[0] > this.seatTotals[1]){
          points[0] =  20;
          points[1] = -20;
          points[2] =  20;
          points[3] = -20;
          this.tie = false;
          this.drawFlag = false;
        }else if(this.seatTotals[0] < this.seatTotals[1]){
          points[0] = -20;
          points[1] =  20;
          points[2] = -20;
          points[3] =  20;
          this.tie = false;
          this.drawFlag = false;
        }else{
          this.tie = true;
          this.drawFlag = true;
        }
        if(!this.tie){
          ++this.extraCount;
          this.scoreDirty = true;
          this.turnOpen =true;
        }else{
          this.turnOpen = false;
        }
      }
    }
    // Points go to seats by index, so seats 0 and 2 share team 0's result and seats 1 and 3 share
    // team 1's.
    for(int m = 0; m < 4; ++m){
      this.seats[m].points += points[m];
      this.scoreDelta[m] = points[m];
      this.seats[m].recalc();
    }
    // setStage(5) goes through leaveTable, which resets the round, sets stage 1 and restarts on
    // drawFlag, so stage is 1 when this call returns. resetRound clears scoreDirty, so the
    // scoreboard is set again after it and stays until the player is ready.
    this.setStage(5);
    this.scoreDirty = true;
    this.host.gameStarted = false;
    this.trusteeCount = 0;
    // Buttons 9 and 10 are the pair onSeatStatus toggles; both are hidden once the round is
    // closed.
    this.host.commandButtons[9].visible = false;
    this.host.commandButtons[10].visible = false;
    return true;
  }
  
  /**
   * Adds up the point cards among the live cards of the seat with this name: rank 2 counts 5,
   * ranks 7 and 10 count 10 each, so ranks 2, 7, 10, 4 give 25. A name matching no seat falls back
   * to seat 0.
   */
  private final int cardPointsOf(String name) {
    int seatIdx = 0;
    int i = 0;
    while(i < 4) {
      if(this.seats[i].name.equals(name)) {
        seatIdx = i;
        break;
      }
      i=i+1;
    }
    int total = 0;
    CardSprite[] array = this.seatCards[seatIdx];
    int count = this.seats[seatIdx].playedCount;
    int k = 0;
    while(k < count){
    if(array[k].rank == 2){
      total += 5;
    }else if(array[k].rank == 7 || array[k].rank == 10){
      total += 10;
    }
    k++;
    }
    return total;
  }
  
  /**
   * Moves 15 * bonusKind * unit points between the pairs: when seatRanks[0] is even, the scores
   * indexed by the uids of seats 0 and 2 gain and the other two lose; when odd, the reverse.
   * Example: kind 2 and unit 1 move 30 each way. Both rows of scoreTable record the amount in
   * column 4.
   */
  private final void applyLevelBonus(){
    int lvl = this.bonusKind();
    int seatRank = this.seatRanks[0] % 2;
    if(seatRank == 0){
      this.scores[this.seatUid(0)] += 15*lvl*this.unit;
      this.scores[this.seatUid(2)] += 15*lvl*this.unit;
      this.scores[this.seatUid(1)] -= 15*lvl*this.unit;
      this.scores[this.seatUid(3)] -= 15*lvl*this.unit;
      this.scoreTable[0][4] = 15*lvl*this.unit;
      this.scoreTable[1][4] = 15*lvl*this.unit;
    }else{
      this.scores[this.seatUid(0)] -= 15*lvl*this.unit;
      this.scores[this.seatUid(2)] -= 15*lvl*this.unit;
      this.scores[this.seatUid(1)] += 15*lvl*this.unit;
      this.scores[this.seatUid(3)] += 15*lvl*this.unit;
      this.scoreTable[0][4] = 15*lvl*this.unit;
      this.scoreTable[1][4] = 15*lvl*this.unit;
    }
  }
  
  /**
   * 2 when seatRanks[0] and seatRanks[1] differ by exactly 2; otherwise 0 when seatRanks[0] and
   * seatRanks[3] differ by an even amount and 1 when odd. Example: ranks 0, 1, 2, 3 give |0 - 1| =
   * 1, then |0 - 3| = 3, odd, so 1.
   */
  private final int bonusKind(){
    int diff = Math.abs(this.seatRanks[0] - this.seatRanks[1]);
    if(diff == 2){
      return 2;
    }
    int parity = Math.abs(this.seatRanks[0] - this.seatRanks[3]) % 2;
    if(parity == 0){
      return 0;
    }
    return 1;
  }
  
  /**
   * Turns off the turn buttons, resets the round and enters stage 1; if the round was drawn,
   * restart then sends ready for the next hand right away.
   */
  public final void leaveTable(){
    this.roundFlag = 0;
    this.host.setTurnButtons(false, false);
    this.resetRound();
    this.host.repaintRegion(10);
    this.setStage(1);
    if(this.drawFlag){
      this.restart();
    }
  }
  
  public final void showMessage(final int nTip15s, final String nMessageInf) {
    // Clears the host's waiting and busy state before the dialog opens.
    this.host.waitingFlag = false;
    this.host.setBusy(false);
    new MessageDialog().show("提示", nMessageInf, this.host.context);
  }
  
  public final void onIdle() {
  }
  
  public final void onTick(long now) {
    // Keep-alive roughly once a minute, after more than 59000 ms. The timestamp moves on even
    // without a connection, so a missing connection is not retried on every tick.
    if(now - this.lastKeepAlive > 59000L) {
      if (this.host.context.connection != null) {
        this.host.context.connection.keepAlive();
      }
      this.lastKeepAlive = now;
    }
    // Ticks reach the host only while its countdown is visible.
    if (this.host.timerVisible) {
      this.host.onTick(now);
    }
  }
  
  public final void onTimer(final int n, final long n2) {
  }
  
  /**
   * Copies the context's four players into the seats and sets the watch flags: a seat number above
   * 3 means trueWatch, with 4 subtracted, and a positive watchers count also sets watchMsg.
   * Returns 4 once all seats are copied.
   */
  public final synchronized int updateSeats(TableInfo tableInfo) {
    this.lastKeepAlive = System.currentTimeMillis();
    int mySeatIdx = tableInfo.seat;
    this.watchMsg = false;
    int i = 0;
    if(mySeatIdx > 3){
      this.trueWatch = true;
      mySeatIdx -= 4;
      this.watchMsg = true;
    }else{
      this.trueWatch = false;
    }
    this.mySeat = mySeatIdx;
    final boolean[] readPlayerList = new boolean[4];
    while (i < readPlayerList.length) {
      readPlayerList[i] = false;
      ++i;
    }
    for (int j = 0; j < 4; ++j) {
      this.seats[j].uid = this.host.context.players[j].uid;
      this.seats[j].name = this.host.context.players[j].name;
      this.seats[j].player = this.host.context.players[j];
      this.seats[j].info = this.host.context.players[j].info;
      this.seats[j].points = 0;
      this.seats[j].recalc();
      readPlayerList[j] = true;
    }
    for (int k = 0; k < readPlayerList.length; ++k) {
      if (!readPlayerList[k]) {
        System.out.println(new StringBuffer().append("Error ReadPlayerList bSeatPresent: ").append(k).toString());
        return 0;
      }
    }
    if(tableInfo.watchers>0){
      this.watchMsg = true;
    }
    return 4;
  }
  
  /**
   * 
   * @param array cards to classify
   * @param nCard number of cards
   * @return game type
   */
  private final int getCardType(CardSprite[] array,final int nCard) {
    int type=  0;
    if(nCard <= 0){
      System.out.println(new StringBuffer().append("Error getCardType cnCard =").append(nCard).toString());
      return -1;
    }
    this.sortCardsBy(array,nCard);
    if(nCard == 1 ){
      type = 1;
    }else if(nCard == 2){
      if(this.isPair(array)){
        type = 2;
      }else type = 0;
    }else if(nCard == 3){
      if(this.isTriple(array)){
        type = 3;
      }else if(this.isSpecialTriple(array)){
        type = 12;
      }else type=0;
    }else if(nCard == 4){
      if(this.allSameRank(array,nCard)){
        type = 6;
      }else if(this.isTriple(array)){
        type = 4;
      }else if(this.isTwoPairs(array)){
        type = 7;
      }else type = 0;
    }else if(nCard == 5 && this.isTriple(array)){
      type = 5;
    }else if(nCard == 6 && this.isTwoTriples(array)){
      type = 8;
    }
    else if(this.isStraightFlush(array,nCard)){
      type = 11;
    }else if(this.isSequence(array,nCard)){
      type = 10;
    }else if(this.isPairSequence(array,nCard)){
      type = 7;
    }else if(this.isTripleSequence(array,nCard)){
      type = 8;
    }else if(this.isAirplane(array,nCard)){
      type = 9;
    }else type = 0;
    return type ;
  }
  
  private final boolean isPair(CardSprite[] array){
    return array[0].rank == array[1].rank;
  }
  
  private final boolean sameRank(CardSprite t1,CardSprite t2){
    return t1.rank == t2.rank;
  }
  
  private final boolean isPairAt(CardSprite[] array,int k ){
    return array[k].rank == array[k+1].rank;
  }
  
  private final boolean isTriple(CardSprite[] array){
    return array[0].rank == array[1].rank && array[0].rank == array[2].rank;
  }
  
  
  private final boolean isTripleAt(CardSprite[] array,int k){
    return array[k].rank == array[k+1].rank && array[k].rank == array[k+2].rank;    
  }
  
  private final boolean isSpecialTriple(CardSprite[] array){
    // Re-sorts only the three cards with sortRange, using whatever static sort settings are
    // current, then requires ranks 10, 7, 2 in that order.
    CardSprite.sortRange(array, 0, 2);
    if (array[0].rank == 10 && array[1].rank == 7 && array[2].rank == 2) {
      return true;
    }else return false;
  }
  
  private final boolean allSameRank(CardSprite[] array, int size){
    for(int i = 0;i<size-1;i++){
      if(array[i].rank!=array[i+1].rank) return false;
    }
    return true;
  }
  
  /** 
   * actually sequece is enforced to the rank is decreasing by 1
   **/
  private final boolean isTwoPairs(CardSprite[] array){
    CardSprite.sortRange(array, 0, 3);
    if(this.sameRank(array[0],array[1]) && this.sameRank(array[2],array[3])){
      // A top pair of rank 12 is refused: 12, 12, 11, 11 is not accepted, while 9, 9, 8, 8 is.
      if (array[0].rank == 12) return false;
      if(array[0].rank - array[2].rank == 1) {
        return true;
      }else return false;
    }else return false;
  }
  
  private final boolean isTwoTriples(CardSprite[] array){
    CardSprite.sortRange(array,0,5);
    if(this.isTripleAt(array, 0) && this.isTripleAt(array, 3)){
      // Same rule for two triples: a top rank of 12 is refused, and 9, 9, 9, 8, 8, 8 passes.
      if (array[0].rank == 12) return false;
      if(array[0].rank - array[3].rank == 1) {
        return true;
      }else return false;
    }else return false;
  }
  
  private final boolean hasJoker(CardSprite[] array,int cnCard){
    for(int i = 0 ; i< cnCard; i++){
      // Only ids 52 and 53 (mod 54) get a suit of 52 or more from dealCard.
      if(array[i].suit >= 52) return true;
    }
    return false;
  }
  
  /**
   * Maps rank 12 to -1 and 11 to -2 so they sort below rank 0 and a run can continue past the
   * bottom; promoteWild undoes it. Example: ranks 12, 11, 0, 1, 2 become -1, -2, 0, 1, 2, which
   * fall by one from 2.
   */
  private final void demoteWild(CardSprite[] array,int cnCard){
    for(int i = 0 ; i< cnCard; i++){
      if(array[i].rank == 12){
        array[i].rank = -1;
        continue;
      }
      if(array[i].rank == 11){
        array[i].rank = -2;
      }
    }
  }
  
  private final void promoteWild(CardSprite[] array,int cnCard){
    for(int i = 0 ; i< cnCard; i++){
      if(array[i].rank == -1){
        array[i].rank = 12;
        continue;
      }
      if(array[i].rank == -2){
        array[i].rank = 11;
      }
    }
  }
  
  /**
   * Tries the ranks as they are, then with 12 and 11 moved below 0; a hand led by rank 12 skips
   * the first try. Success on the second try restores ranks but leaves the demoted order; failure
   * restores ranks and re-sorts. Example: 12, 11, 10, 9, 8 demote to 10, 9, 8, -1, -2 and fail,
   * while 12, 11, 2, 1, 0 demote to 2, 1, 0, -1, -2 and pass.
   */
  private final boolean isSequence(CardSprite[] array,int size){
    if(size < 5) return false; 
    if(this.hasJoker(array,size)) return false;
    int rank = 0;
    int i = 0;
    for(int j = 0; j < 2 ; ++j){
      if(j==0 && array[j].rank == 12){
        this.demoteWild(array,size);
        this.sortCardsBy(array, size);
        continue;
      }
      rank = array[0].rank;
      // Each card must be exactly one rank below the one before, starting from array[0].
      for(i=0;i<size;rank--,i++){
        if(rank == array[i].rank) continue;
        break;
      }
      if(i < size){
        this.demoteWild(array,size);
        this.sortCardsBy(array, size);
        continue;
      }else{
        if(j==1) this.promoteWild(array,size);
        return true;
      }
    }
    this.promoteWild(array,size);
    this.sortCardsBy(array, size);
    return false;
  }
  
  private final boolean isStraightFlush(CardSprite[] array,int size){
	    // After isSequence has accepted and possibly reordered the cards, all must share
	    // array[0]'s suit.
	    if(!this.isSequence(array, size)) return false;
	    final int suit = array[0].suit;
	    for(int i = 0; i < size; i++){
	      if(array[i].suit != suit) return false;
	    }
	    return true;
  }
  
  /**
   * Needs an even count of at least 6, equal ranks in each adjacent pair and pair ranks falling by
   * one, with rank 12 at neither end; 8, 8, 7, 7, 6, 6 passes.
   */
  private final boolean isPairSequence(CardSprite[] array, int size){
    if(array[0].rank==12 || array[size-1].rank==12) return false;    
    if(size < 6) return false;
    if(size%2 !=0) return false;
    for(int i = 0; i < size;i+=2){
      if(!this.isPairAt(array,i)) return false;
    }
    int rank = 0;
    int i = 0;
    for(int j = 0; j < 2 ; ++j){
      if(j==0 && array[0].rank == 12){
        this.demoteWild(array,size);
        this.sortCardsBy(array, size);
        continue;
      }
      rank = array[0].rank;
      for(i=0;i<size ;rank--,i+=2){
        if(array[i].rank == rank) continue;
        break;
      }
      if(i<size){
        this.demoteWild(array,size);
        this.sortCardsBy(array, size);
        continue;
      }else{
        if(j==1) this.promoteWild(array,size);
        return true;
      }
    }
    this.promoteWild(array,size);
    this.sortCardsBy(array, size);
    return false;
  }
  
  /**
   * The same pattern in threes: a multiple of 3 and at least 6 cards, e.g. 9, 9, 9, 8, 8, 8.
   */
  private final boolean isTripleSequence(CardSprite[] array, int size){
    if(array[0].rank==12 || array[size-1].rank==12) return false;
    if(size < 6) return false;
    if(size%3 != 0) return false;
    for(int i = 0; i<size;i+=3){
      if(!this.isTripleAt(array,i)) return false;
    }
    int rank = 0;
    int i = 0;
    for(int j = 0; j < 2 ; ++j){
      if(j==0 && array[0].rank == 12){
        this.demoteWild(array,size);
        this.sortCardsBy(array, size);
        continue;
      }
      rank = array[0].rank;
      for(i=0; i < size; rank--,i+=3){
        if(array[i].rank == rank) continue;
        break;
      }
      if(i < size){
        this.demoteWild(array,size);
        this.sortCardsBy(array, size);
        continue;
      }else{
        if(j==1) this.promoteWild(array,size);
        return true;
      }
    }
    this.promoteWild(array,size);
    this.sortCardsBy(array, size);
    return false;
  }
  
  /**
   * Counts leading triples, stopping at the first count of two or more whose leftover cards split
   * evenly among them. Example with 8 cards: triples at 0 and 3 with 8 - 6 = 2 leftovers,
   * divisible by 2, so i = 2, and the first 6 cards must then form a triple chain.
   */
  private final boolean isAirplane(CardSprite[] array,int size){
    this.sortCardsBy(array,size);
    final int n1 = size/3;
    int i;
    for(i=0;i<n1;i++){
      if(this.isTripleAt(array,i*3)){
        if(i>0){
          if((size-(i+1)*3)%(i+1)==0) {
            i++;
            break;
          }
        }
        continue;
      }else{
        break;
      }
    }
    if (i==0) return false;
    if(array[0].rank==12 || array[i*3-1].rank==12) return false;
    if((size-i*3)%i!=0) return false;
    if(!isTripleSequence(array, i*3)) return false;
    else return true;
  }
  
  /**
   * Checks the selected cards against the rules and sends them to the server.
   **/
  public final void playCards(){
    this.setWaitTime(0);
    if(this.trueWatch) {
      return;
    }
    if(this.pending){
      return;
    }
    // A manual play ends any hint search in progress, so every search cursor and phase flag goes
    // back to its start.
    for(int i=0;i < 4;i++){
    	this.straightStart[i] = -1;
    	this.straightStart[i+4] = -1;
    	this.actionFlags[i] = false;
    }
    for(int j = 0; j<2 ; j++){
    	this.searchState[j] = -1;
    }
    this.myTurnActive = true;
    this.wantsPass = false;
    this.lostRound = false;
    this.endedFlag = false;
    this.currentRank = -1;
    this.tenIndex = -1;
    this.sevenIndex = -1;
    this.twoIndex = -1;
    this.sequenceStart = -1;
    // The selection is copied so classification cannot reorder or re-rank the hand itself.
    int c = this.collectSelected();
    if (c == 0) {
      new MessageDialog().showInfo("提示", "请选择要出的牌.");
      this.refreshSelection();
      this.host.table.activate(this.host.handPile);
      this.host.handPile.scrollTo(this.seats[0].handCount / 2);
      return;
    }
    int cardType = 0;
    if (this.rulesOn) {
      cardType = this.getCardType(this.selectedCards, c);
      if (cardType == 0) {
        new MessageDialog().showInfo("提示", "出牌错误!\n\n请到星云网站阅读出牌规则。");
        this.refreshSelection();
        this.host.table.activate(this.host.handPile);
        this.host.handPile.scrollTo(this.seats[0].handCount / 2);
        return;
      }
      // Outside a free lead the play must beat lastLeader's row with a positive compareHands
      // result.
      if (!this.roundOver) {
        int compareResult = this.compareHands(this.selectedCards, c, this.seatCards[this.lastLeader], this.seats[this.lastLeader].playedCount);
         if (compareResult <= 0) {
            new MessageDialog().showInfo("提示", "出牌错误!\n\n您必须出比上家更大的牌。");
            this.refreshSelection();
            this.host.table.activate(this.host.handPile);
            this.host.handPile.scrollTo(this.seats[0].handCount / 2);
            return;
          }
      }
    }
    /**
     *  packet carries the number of played cards, the hand type and the card ids
     **/
    this.pending = true;
    // 44 fixed body bytes plus 4 per card; e.g. 3 cards give a 64-byte packet with 56 in the
    // length field.
    final Packet packet = new Packet(52 + c * 4);
    packet.writeInt(0, 110595);
    packet.writeInt(4, 52 - 8 + c * 4);
    packet.writeInt(8, this.mySeat);
    packet.writeInt(12, -1);
    packet.writeInt(16, c);
    packet.writeInt(20, 0);
    int n = 24;
    for (int k = 0; k < 4; ++k) {
      packet.writeInt(n, -1);
      n += 4;
    }
    packet.writeInt(n, 0);
    packet.writeInt(n + 4, cardType);
    packet.writeInt(n + 8, 0);
    int offset = 52;
    
    // Ids come from handCards in hand order, not from the reordered copies, and each card is
    // unselected as it is written.
    for (int countSel = 0; countSel < this.seats[0].handCount; ++countSel) {
      if (this.handCards[countSel].selected) {
        packet.writeInt(offset, this.handCards[countSel].id);
        offset += 4;
        this.handCards[countSel].setSelected(false);
      }
    }
    this.host.pendingCount = 0;
    this.host.table.activate(this.host.handPile);
    this.host.handPile.scrollTo(this.seats[0].handCount / 2);
    if (this.host.context.connection.send(packet.data, 0, 52 + c * 4)) {
      this.host.setTurnButtons(false, false);
      this.setTrustee(false, 60);
    }
  }
  
  private final int collectSelected() {
    this.selectedCount = 0;
    for (int i = 0; i < this.seats[0].handCount; ++i) {
      if (this.handCards[i].selected) {
        // dealCard rebuilds suit and rank from the id and keeps the card's hand index.
        this.dealCard(this.selectedCards[this.selectedCount], this.handCards[i].id, this.handCards[i].index);
        ++this.selectedCount;
      }
    }
    return this.selectedCount;
  }
  
  /**
   * compare the hand you are playing and cards in prev label
   * @param mine cards you claim playing
   * @param nCardSel cards you claim playing length
   * @param cards cards in previous label
   * @param nCard cards in previous label length
   * @return -100 if either hand has no valid type,
   * a positive value if the played hand wins, 0 or a negative value otherwise
   */
  private final int compareHands(CardSprite[] mine,int nCardSel,CardSprite[] cards,int nCard) {    
    // Both arrays are sorted in place by getCardType, so index 0 is each hand's lead card for the
    // rank comparisons below.
    int myType = getCardType(mine,nCardSel);
    int prevType = getCardType(cards,nCard);
    
    if (myType == 0 || 0 == prevType) return -100;
    if (myType == prevType) {
      switch (prevType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 7: 
        case 8:
        case 9:
        case 10:
        case 11:
          // The same type needs the same count; then the lead ranks decide, e.g. 9 over 7 gives 2.
          if (nCardSel != nCard) return -1;
          else return mine[0].rank - cards[0].rank;
        case 6:
          // Four of one rank: equal counts compare rank, otherwise the longer set wins, e.g. 5
          // cards against 4 gives 1.
          if (nCardSel == nCard) return mine[0].rank - cards[0].rank;
          else return nCardSel - nCard;
        case 12:
          // Two one-suit 10-7-2 sets compare by suit; a one-suit set beats a mixed one, and any
          // other pairing gives 0.
          if(cards[0].suit == cards[1].suit && cards[1].suit == cards[2].suit && mine[0].suit == mine[1].suit && mine[1].suit== mine[2].suit){
            return mine[0].suit - cards[0].suit;
          }
          if(mine[0].suit == mine[1].suit && mine[1].suit== mine[2].suit) return 1;
          else return 0;
        default:
          return 0;
      }
    } else {
      // Across types: a straight flush beats a straight of equal length, four of one rank beats
      // everything, a 10-7-2 beats everything except four of one rank, and all else loses.
      if (myType == 11 && prevType == 10) {
       if (nCardSel != nCard) return (-1);
       else return 1;
      }else if(myType == 6) return 1;
      else if (myType ==12 && prevType !=6) return 1;
      else return -1;
   }
  }
  
  /**
   * Like playCards, but sends a pass.
   */
  public final void pass(){
    this.setWaitTime(0);
    if(this.trueWatch) return;
    if(this.pending){
      return;
    }
    for(int i=0;i < 4;i++){
    	this.straightStart[i] = -1;
    	this.straightStart[i+4] = -1;
    	this.actionFlags[i] = false;
    }
    for(int j = 0; j<2 ; j++){
    	this.searchState[j] = -1;
    }
    this.myTurnActive = true;
    this.wantsPass = false;
    this.lostRound = false;
    this.endedFlag = false;
    this.currentRank = -1;
    this.tenIndex = -1;
    this.sevenIndex = -1;
    this.twoIndex = -1;
    this.sequenceStart = -1;
    // Same packet as playCards with count 0, type 0 and no card ids, sent without any local
    // checks.
    this.pending = true;
    final Packet packet = new Packet(52);
    packet.writeInt(0, 110595);
    packet.writeInt(4, 44);
    packet.writeInt(8, this.mySeat);
    packet.writeInt(12, -1);
    packet.writeInt(16, 0);
    packet.writeInt(20, 0);
    int n = 24;
    for (int k = 0; k < 4; ++k) {
      packet.writeInt(n, -1);
      n += 4;
    }
    packet.writeInt(n, 0);
    packet.writeInt(n + 4, 0);
    packet.writeInt(n + 8, 0);
    if (this.host.context.connection.send(packet.data, 0, 52)) {
      this.host.setTurnButtons(false, false);
      this.setTrustee(false, 60);
    }
    this.refreshSelection();
  }
  
   public final boolean onExitRequest(final Packet packet) {
    final int fromUid = packet.readInt(8);
    final int seatIdx = this.findSeat(fromUid);
    if(seatIdx == -1) {
      return false;
    }
    // The reply is built now with the request's code and completed by replyExit once the user
    // answers dialog 0; only one held packet exists at a time.
    final int code = packet.readInt(12);
    this.pendingPacket = new Packet(20);
    this.pendingPacket.writeInt(0, 110601);
    this.pendingPacket.writeInt(4, 12);
    this.pendingPacket.writeInt(8, this.mySeat);
    this.pendingPacket.writeInt(12, code);
    final String name = this.seats[seatIdx].name;
    final String string = new StringBuffer().append("[").append(name).append("]").append("请求退出游戏，您是否同意?").toString();
    new MessageDialog().ask("请求退出", string, this.host, 0);
    return true;
  }
  
  public final void replyExit(boolean accept)
  {
    if(this.pendingPacket != null)
    {
      // Offset 16 carries the answer, 1 for yes.
      this.pendingPacket.writeInt(16, accept?1:0);
      host.context.connection.send(this.pendingPacket.data,0,20);
      this.pendingPacket=null;
    }
  }
  
  public final void onExitReply(Packet packet){
    // Code 0 is ignored. A positive reply concerning mySeat prepares a message with the code
    // sendExitVote uses and holds it for confirmation dialog 1, to be sent by sendPendingPacket; a
    // reply of 0 names the seat that refused.
    int code = packet.readInt(12);
    if(code == 0){
      return;
    }
    int fromUid = packet.readInt(8);
    int reply = packet.readInt(16);
    if(fromUid == this.mySeat && reply > 0){
      pendingPacket = new Packet(20);
      pendingPacket.writeInt(0, 529);
      pendingPacket.writeInt(4, 12);
      pendingPacket.writeInt(8, this.mySeat);
      pendingPacket.writeInt(12, code);
      pendingPacket.writeInt(16, 0);
      new MessageDialog().ask("确定退出游戏", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。\n您一定要退出本游戏吗？", this.host, 1);
      return;
    }
    if(reply == 0){
      final int seatIdx = this.findSeat((short)fromUid);
      if(seatIdx == -1){
        return;
      }
      final String name = this.seats[seatIdx].name;
      final String string = new StringBuffer().append("[").append(name).append("]").append("不同意!").toString();
      new MessageDialog().showInfo("退出游戏", string);
    }
  }
  
  /**
   * forward packet to server
   */
  public final void sendPendingPacket()
  {
    if(pendingPacket!=null){
      host.context.connection.send(pendingPacket.data, 0, 20);
      pendingPacket=null;
    }
  }  
  
  /**
   * Sends the local player's exit packet and marks the canvas busy.
   */
  public final void sendExitVote(final boolean agree) {
    if(trueWatch) {
      return;
    }
    final Packet packet = new Packet(20);
    packet.writeInt(0, 529);
    packet.writeInt(4, 12);
    packet.writeInt(8, this.mySeat);
    // Code field 0 and the agree flag at 16; the packet held by onExitReply carries the request
    // code and 0 instead.
    packet.writeInt(12, 0);
    packet.writeInt(16, agree ? 1 : 0);
    this.host.context.connection.send(packet.data, 0, 20);
    this.host.setBusy(true);
  }
  
  public final void confirmExit(){
    new MessageDialog().ask("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。\n您一定要退出本游戏吗？", this.host, 3);
  }
  
  private final synchronized boolean onTrusteeOn(final Packet packet) {
    int seatIdx = 0;
    final String strUserName;
    // A 20-byte name at offset 8 identifies the seat; every seat with that name gets bit 4 set.
    if((strUserName = packet.readString(8, 20)) == null) {
      System.out.println(" !!! ReqBreak strUserName == null...");
      return false;
    }
    while (seatIdx < 4) {
      if (strUserName.compareTo(this.seats[seatIdx].name) == 0) {
        this.seats[seatIdx].status |= 4;
        this.host.repaintRegion(seatIdx);
      }
      ++seatIdx;
    }
    return true;
  }
  
  private final synchronized boolean onTrusteeOff(final Packet packet) {
    int seatIdx = 0;
    final String strUserName;
    if((strUserName = packet.readString(8, 20)) == null) {
      System.out.println(" !!! ReqReEnter strUserName == null...");
      return false;
    }
    
    while (seatIdx < 4) {
      if (strUserName.compareTo(this.seats[seatIdx].name) == 0) {
        // Clears bit 4 and sets bit 32, e.g. status 6 becomes 34.
        this.seats[seatIdx].status &= 0xFFFFFFFB;
        this.seats[seatIdx].status |= 0x20;
        this.host.repaintRegion(seatIdx);
      }
      ++seatIdx;
    }
    return true;
  }
  
  /**
   * b true starts the host countdown for the given seconds and shows it, false pauses and hides
   * it; nothing happens while a watch flag is set.
   */
  public final void setTrustee(final boolean b, final int seconds) {
    if(this.trueWatch || this.watchMsg) {
      return;
    }
    if(b) {
      this.host.startTimer(seconds);
      this.host.timerVisible = true;
    }else{
      this.host.pauseTimer(seconds);
      this.host.timerVisible = false;
    }
    this.host.repaintRegion(15);
  }
  
  /**
   * Acts for an idle local player when no popup is open: in stage 1 it sends ready via restart,
   * otherwise it asks for trustee mode 2, and only in stage 4 does it also set trusteeRequested,
   * which lets confirmTrustee skip its prompt.
   */
  public final void autoAction() {
    if(this.trueWatch || this.host.popupLevel != 0) {
      return;
    }
    if(this.stage == 1) {
      this.turnOpen = false;
      this.restart();
    }else if(this.stage == 4){
      this.trusteeRequested = true;
      this.sendTrustRequest(2);
    }else{
      this.sendTrustRequest(2);
    }
  }
  
  private final void onTimeoutEnd(final Packet packet) {
    // Names the seat from the uid at offset 8; trueWatch suppresses the notice.
    int seatIdx = this.findSeat(packet.readInt(8));
    if(seatIdx == -1) {
      return;
    }
    final String s = new StringBuffer().append("由于[ ").append(this.seats[seatIdx].name).append("] 超时，本局游戏提前结束！").toString();
    if(!this.trueWatch) {
      new MessageDialog().showInfo("提示", s);
    }
  }
  
  /**
   * Clears round and card state, zeroes seat statuses and disconnects when asked; if a connection
   * object remains, its retry delay becomes 2000 ms.
   */
  public final void resetAfterGame(final boolean b) {
    this.clearRoundState();
    int i = 0;
    while (i < this.seats.length) {
      this.seats[i].status = 0;
      ++i;
    }
    if(b && this.host.context.connection != null) {
      this.host.context.connection.disconnect();
    }
    if(this.host.context.connection != null) {
      this.host.context.connection.retryDelay = 2000L;
    }
  }
  
  private final void clearRoundState() {
    // Returns the table to stage 0 with no cards, no passes, no watch flags and the timer hidden.
    this.setTrustee(false, 0);
    this.stage = 0;
    this.watchMsg = false;
    this.trueWatch = false;
    this.host.refreshState();
    this.clearCards();
    this.host.waitingFlag = false;
    this.host.timerVisible = false;
    this.turnOpen = true;
    for(int i=0 ; i< 4; i++) {
    	this.passed[ i ] = false;
    }
  }
  
  private final void clearCards() {
    // Each seat's 26 shown sprites and the first 13 hand sprites are disabled and set to id 52;
    // hand sprites also move to (-cardWidth, -cardHeight).
    for(int j=0; j < 4; j++) {
      for(int i=0; i < 26; i++) {
    	this.seatCards[j][i].enabled = false;
    	this.seatCards[j][i].setId(52);
      }
    }
    for(int i = 0 ; i < 13; i++) {
    	this.handCards[i].enabled = false;
    	this.handCards[i].setId(52);
    	this.handCards[i].setSelected(false);
    	this.handCards[i].moveTo(-GameCanvas.cardWidth, -GameCanvas.cardHeight);
    }
    for(int i = 0; i < 4 ; i++){
    	this.seats[i].playedCount = 0;
    	this.seats[i].handCount = 0;
    }
  }
  
  public final void setWaitTime(final int seconds) {
    if(this.watchMsg || this.trueWatch) {
      return;
    }
    ImageUtil.requestWait(seconds);
  }

  /**
   * Each hint search calls this on the live hand before marking its new suggestion.
   */
  private final void refreshCards() {
	    for(int i=0;i<this.seats[0].handCount;i++){
	      this.handCards[i].restore();
	    }
	}
  
  private final boolean playSingle(){
    int index = 0,finding = 0;
    // Searches upward from the leader's top card, or from the last suggestion, for the lowest
    // higher rank in hand. Example: a leader 5 and a hand holding only 7 and 9 suggest 7, then 9;
    // the next call reaches 12 without a card and hands over to the 10-7-2 phase.
    if(this.currentRank == -1){
      finding = seatCards[lastLeader][0].rank;
    }else{
      finding = this.currentRank;
    }
    this.refreshCards();
    index = -1;
    while(index == -1 && finding != 12){
      finding = finding+1;
      index = this.findCardOfRank(finding);
    }
    // Ending the same-type phase sets lostRound, so playSelected runs the 10-7-2 search within the
    // same call.
    if(index == -1 && finding == 12){
      this.myTurnActive = false;
      this.wantsPass = false;
      this.lostRound = true;
      this.endedFlag = false;
      this.currentRank = -1;
      return false;
    }else{
      this.currentRank = finding;
      this.handCards[index].select();
      return true;
    }
  }
  
  private final int findCardOfRank(final int finding){
    // First hand position holding the rank, -1 if none; the pair and triple searches then check
    // the next one or two positions for the same rank.
    for(int i = 0; i < this.seats[0].handCount; i++){
      if(this.handCards[i].rank == finding)
        return i;
    }
    return -1;
  }
  
  private final boolean playPair(){
    int finding=0;
    int index = 0;
    if(this.currentRank == -1){
      finding = seatCards[lastLeader][0].rank;
    }else{
      finding = this.currentRank;
    }
    this.refreshCards();
    index = -1;
    // Same upward scan as playSingle; a rank counts only when the card after its first copy has
    // the same rank, and a first copy at the last hand position is passed over.
    while(index==-1 && finding!=12){
      finding=finding+1;
      index = this.findCardOfRank(finding);
      if(index == -1) continue;
      else if(this.seats[0].handCount-index <2){
        if(finding==12){
          this.myTurnActive = false;
          this.wantsPass = false;
          this.lostRound = true;
          this.endedFlag = false;
          this.currentRank = -1;
          return false;
        }
        index=-1;
        continue;
      }
      else if(this.handCards[index].rank == this.handCards[index+1].rank){
        break;
      }else{
        index = -1;
        continue;
      }
    }
    if(index == -1 && finding == 12){
      this.myTurnActive = false;
      this.wantsPass = false;
      this.lostRound = true;
      this.endedFlag = false;
      this.currentRank = -1;
      return false;
    }else{
      this.currentRank = finding;
      this.handCards[index].select();
      this.handCards[index+1].select();
      return true;
    }
  }
   
  /**
   * The chain length is the leader's count / 2; each top rank from the leader's plus one up to 11
   * needs a pair at that rank and at each rank below. Example: a leader 7, 7, 6, 6, 5, 5 first
   * tries pairs at 8, 7 and 6.
   */
  private final boolean playPairChain(){
    int finding=0;
    int index[] = new int[13];
    if(this.currentRank == -1){
      finding = seatCards[lastLeader][0].rank;
    }else{
      finding = this.currentRank;
    }
    int flag = 0;
    this.refreshCards();
    while(flag==0 && finding!=11){
      int i;
      finding=finding+1;
      for(i=0;i < this.seats[lastLeader].playedCount/2;i++){
        index[i] = this.findCardOfRank(finding-i);
        if(index[i] == -1){
          flag=0;
          break;
        }else if(this.seats[0].handCount-index[i]<2){
          flag=0;
          break;
        }else{
          if(this.handCards[index[i]].rank == this.handCards[index[i]+1].rank){
            flag=1;
            continue;
          }else{
            flag=0;
            break;
          }
        }
      }
      if(flag==1) break;
    }
    if(flag==0 && finding==11){
      this.myTurnActive = false;
      this.wantsPass = false;
      this.lostRound = true;
      this.endedFlag = false;
      this.currentRank = -1;
      return false;
    }else{
      this.currentRank = finding;
      for(int k = 0 ; k <this.seats[lastLeader].playedCount/2;k++ ){
        this.handCards[index[k]].select();
        this.handCards[index[k]+1].select();
      }
      return true;
    }
  }
  
  private final boolean playTriple(){
    int finding=0;
    int index=0;
    if(this.currentRank == -1){
      finding = seatCards[lastLeader][0].rank;
    }else{
      finding = this.currentRank;
    }
    this.refreshCards();
    index = -1;
    // As playPair, with three equal cards starting at the first copy.
    while(index==-1 && finding!=12){
      finding=finding+1;
      index = this.findCardOfRank(finding);
      if(index == -1) continue;
      else if(this.seats[0].handCount-index <3){
        if(finding==12){
          this.myTurnActive = false;
          this.wantsPass = false;
          this.lostRound = true;
          this.endedFlag = false;
          this.currentRank = -1;
          return false;
        }
        index=-1;
        continue;
      }
      else if(this.handCards[index].rank == this.handCards[index+1].rank
              && this.handCards[index].rank == this.handCards[index+2].rank){
        break;
      }else{
        index = -1;
        continue;
      }
    }
    if(index == -1 && finding == 12){
      this.myTurnActive = false;
      this.wantsPass = false;
      this.lostRound = true;
      this.endedFlag = false;
      this.currentRank = -1;
      return false;
    }else{
      this.currentRank = finding;
      this.handCards[index].select();
      this.handCards[index+1].select();
      this.handCards[index+2].select();
      return true;
     }
  }
  
 /**
  * As playPairChain in threes: the chain length is the leader's count / 3, with top ranks up to
  * 11.
  */
 private final boolean playTripleChain(){
   int index[] = new int[13];
   int finding=0;
   int flag = 0;
   if(this.currentRank == -1){
    finding = seatCards[lastLeader][0].rank;
   }else{
    finding = this.currentRank;
   }
   this.refreshCards();
   while(flag==0 && finding!=11){
    int i;
    finding=finding+1;
    for(i=0;i < this.seats[lastLeader].playedCount/3;i++){
     index[i] = this.findCardOfRank(finding-i);
      if(index[i] == -1){
       flag=0;
       break;
      }else if(this.seats[0].handCount-index[i]<3){
       flag=0;
       break;
      }else{
       if(this.handCards[index[i]].rank == this.handCards[index[i]+1].rank
         && this.handCards[index[i]].rank == this.handCards[index[i]+2].rank ){
        flag=1;
        continue;
       }else{
        flag=0;
        break;
       }
     }
    }
    if(flag==1) break;
   }
   if(flag==0 && finding==11){
     this.myTurnActive = false;
     this.wantsPass = false;
     this.lostRound = true;
     this.endedFlag = false;
     this.currentRank = -1;
     return false;
    }else{
     this.currentRank = finding;
     for(int k = 0 ; k <this.seats[lastLeader].playedCount/3;k++ ){
      this.handCards[index[k]].select();
      this.handCards[index[k]+1].select();
      this.handCards[index[k]+2].select();
     }
     return true;
    }
 }

 private final boolean playTripleCombo(){
  int finding=-1;
  int found = 0;
  // A triple plus one card needs at least 4 cards in hand.
  if(this.seats[0].handCount <4){
    this.myTurnActive = false;
    this.wantsPass = false;
    this.lostRound = true;
    this.endedFlag = false;
    this.currentRank = -1;
    return false;
   }
  finding = this.seatCards[this.lastLeader][0].rank;
  // Records, from the back of the hand forward, each position that starts three equal cards ranked
  // above the leader's first card; four equal cards record two overlapping starts.
  for(int i = this.seats[0].handCount-3 ; i >=0 ; i--){
    if(this.handCards[i].rank > finding){
      if((this.handCards[i].rank == this.handCards[i+1].rank) && (this.handCards[i].rank == this.handCards[i+2].rank)){
        this.straightStart[found] = i; 
        found++;
      }
     }else continue;
  }
  // This relies on straightStart being -1 from the constructor on, and reset to -1 by playCards,
  // pass or a failed search.
  if(this.straightStart[0] == -1){
    this.myTurnActive = false;
    this.wantsPass = false;
    this.lostRound = true;
    this.endedFlag = false;
    this.currentRank = -1;
    for(int i = 0;i<4;i++){
    	this.straightStart[i] = -1;
    	this.straightStart[i+4] = -1;
    }
    for(int i = 0;i<2;i++){
      this.searchState[i] = -1;
    }
    return false;
   }else{     
    this.refreshCards();
    // First call: the triple in slot 0, with the last hand card attached, or, when the triple ends
    // the hand, the card just before it (handCount - 4).
    if(this.searchState[0] == -1){
      this.searchState[0] = 0;
      if(this.seats[0].handCount - this.straightStart[this.searchState[0]]>=4){
        this.searchState[1] = this.seats[0].handCount-1;
        this.handCards[this.straightStart[this.searchState[0]]].select();
        this.handCards[this.straightStart[this.searchState[0]]+1].select();
        this.handCards[this.straightStart[this.searchState[0]]+2].select();
        this.handCards[this.searchState[1]].select();
      }else{
        this.searchState[1] = this.seats[0].handCount-4;
        this.handCards[this.straightStart[this.searchState[0]]].select();
        this.handCards[this.straightStart[this.searchState[0]]+1].select();
        this.handCards[this.straightStart[this.searchState[0]]+2].select();
        this.handCards[this.searchState[1]].select();
      }
    }else{
      // Later calls move the attached card one position toward the front, jumping over the triple,
      // and when it passes position 0 the next slot is used. Example: 6 cards with a triple at
      // 2..4 attach 5, then 4 lands in the triple and becomes 1, then 0, then the next slot.
      this.searchState[1]--;
      if(this.searchState[1] >= this.straightStart[this.searchState[0]] && this.searchState[1] <this.straightStart[this.searchState[0]]+3){
        this.searchState[1] = this.straightStart[this.searchState[0]] -1;
       }
      if(this.searchState[1]-this.straightStart[this.searchState[0]]==2){
        this.searchState[1] = this.searchState[1] - 3;
        }
      if(this.searchState[1]<0){
        this.searchState[0]++;
        if(this.searchState[0] !=-1){
          if(this.seats[0].handCount - this.straightStart[this.searchState[0]]>=4){
            this.searchState[1] = this.seats[0].handCount-1;
          }else{
            this.searchState[1] = this.seats[0].handCount-4; 
          }
        }
      }
      if(this.straightStart[this.searchState[0]] == -1){
        this.myTurnActive = false;
        this.wantsPass = false;
        this.lostRound = true;
        this.endedFlag = false;
        this.currentRank = -1;
        for(int i = 0;i<4;i++){
        	this.straightStart[i] = -1;
        	this.straightStart[i+4] = -1;
        }
        for(int i = 0;i<2;i++){
          this.searchState[i] = -1;
        }
        return false;
      }
      this.handCards[this.straightStart[this.searchState[0]]].select();
      this.handCards[this.straightStart[this.searchState[0]]+1].select();
      this.handCards[this.straightStart[this.searchState[0]]+2].select();
      this.handCards[this.searchState[1]].select();
    }
    return true;
   }
 }
 private final boolean playTripleWithPair(){
  int finding=-1;
  int found = 0;
  // A triple plus two cards needs at least 5 cards in hand.
  if(this.seats[0].handCount <5){
    this.myTurnActive = false;
    this.wantsPass = false;
    this.lostRound = true;
    this.endedFlag = false;
    this.currentRank = -1;
    return false;
   }
  finding = this.seatCards[this.lastLeader][0].rank;
  for(int i = this.seats[0].handCount-3 ; i >=0 ; i--){
    if(this.handCards[i].rank > finding){
      if((this.handCards[i].rank == this.handCards[i+1].rank) && (this.handCards[i].rank == this.handCards[i+2].rank)){
        this.straightStart[found] = i; 
        found++;
      }
     }else continue;
  }
  if(this.straightStart[0] == -1){
    this.myTurnActive = false;
    this.wantsPass = false;
    this.lostRound = true;
    this.endedFlag = false;
    this.currentRank = -1;
    for(int i = 0;i<4;i++){
    	this.straightStart[i] = -1;
    	this.straightStart[i+4] = -1;
    }
    for(int i = 0;i<2;i++){
      this.searchState[i] = -1;
    }
    return false;
   }else{     
    this.refreshCards();
    if(this.searchState[0] == -1){
      this.searchState[0] = 0;
      // First call places the two attached cards by where slot 0's triple sits: with two or more
      // cards after it, the last two; with one after, the cards either side of it; with none, the
      // two just before it. Example: 5 cards with the triple at 1..3 take positions 0 and 4.
      if(this.seats[0].handCount - this.straightStart[this.searchState[0]]>=5){
        this.searchState[1] = this.seats[0].handCount-2;
        this.handCards[this.straightStart[this.searchState[0]]].select();
        this.handCards[this.straightStart[this.searchState[0]]+1].select();
        this.handCards[this.straightStart[this.searchState[0]]+2].select();
        this.handCards[this.searchState[1]].select();
        this.handCards[this.searchState[1]+1].select();
      }else if(this.seats[0].handCount - this.straightStart[this.searchState[0]]==4){
        this.searchState[1] = this.seats[0].handCount-2-3;
        this.handCards[this.straightStart[this.searchState[0]]].select();
        this.handCards[this.straightStart[this.searchState[0]]+1].select();
        this.handCards[this.straightStart[this.searchState[0]]+2].select();
        this.handCards[this.searchState[1]].select();
        this.handCards[this.searchState[1]+4].select();
      }else{
        this.searchState[1] = this.seats[0].handCount-3-2; 
        this.handCards[this.straightStart[this.searchState[0]]].select();
        this.handCards[this.straightStart[this.searchState[0]]+1].select();
        this.handCards[this.straightStart[this.searchState[0]]+2].select();
        this.handCards[this.searchState[1]].select();
        this.handCards[this.searchState[1]+1].select();
      }
    }else{
      // Later calls shift the pair one position toward the front; landing inside the triple jumps
      // in front of it, two in front when the triple ends the hand so both cards fit there. Once
      // the lower card passes 0 the next slot starts over.
      this.searchState[1]--;
      if(this.searchState[1] >= this.straightStart[this.searchState[0]] && this.searchState[1] <this.straightStart[this.searchState[0]]+3){
        if(this.straightStart[this.searchState[0]]==this.seats[0].handCount-3)
          this.searchState[1] = this.straightStart[this.searchState[0]] -2; 
        else this.searchState[1] = this.straightStart[this.searchState[0]] -1;
       }
      if(this.searchState[1]-this.straightStart[this.searchState[0]]==2){
        this.searchState[1] = this.searchState[1] - 3;
        }
      if(this.searchState[1]<0){
        this.searchState[0]++;
        if(this.straightStart[this.searchState[0]] !=-1){
          if(this.seats[0].handCount - this.straightStart[this.searchState[0]]>=5){
            this.searchState[1] = this.seats[0].handCount-2;
          }else if(this.seats[0].handCount - this.straightStart[this.searchState[0]]==4){
            this.searchState[1] = this.seats[0].handCount-3-2;
          }else{
            this.searchState[1] = this.seats[0].handCount-3-2; 
          }
        }
      }
      if(this.straightStart[this.searchState[0]] == -1){
        this.myTurnActive = false;
        this.wantsPass = false;
        this.lostRound = true;
        this.endedFlag = false;
        this.currentRank = -1;
        for(int i = 0;i<4;i++){
        	this.straightStart[i] = -1;
        	this.straightStart[i+4] = -1;
        }
        for(int i = 0;i<2;i++){
          this.searchState[i] = -1;
        }
        return false;
      }
      this.handCards[this.straightStart[this.searchState[0]]].select();
      this.handCards[this.straightStart[this.searchState[0]]+1].select();
      this.handCards[this.straightStart[this.searchState[0]]+2].select();
      // Sitting one before the triple means the pair straddles it, so the second card is four
      // positions on, just after the triple.
      if(this.searchState[1]-this.straightStart[this.searchState[0]]==-1){
        this.handCards[this.searchState[1]].select();
        this.handCards[this.searchState[1]+4].select();
      }else{
        this.handCards[this.searchState[1]].select();
        this.handCards[this.searchState[1]+1].select();
      }
    }
    return true;
  }   
 
 }
  
  /**
   * The same leading-triple count as isAirplane, on the leader's cards; e.g. two triples with two
   * attached cards give 2.
   */
  private final int countTriples(){
    int i=0;
    for(i =0; i< this.seats[lastLeader].playedCount/3; i++){
      if(this.isTripleAt(this.seatCards[lastLeader],i*3)){
        if(i>0){
          if((this.seats[lastLeader].playedCount-(i+1)*3)%(i+1)==0) {
            i++;
            break;
          }else continue;       
        }else continue;
      }else break;
    }
    return i;
  }
  
  /**
   * searchState[0] is the top triple rank: it needs size triples at that rank and each rank below,
   * and any miss moves the top up by one until rank 12. index_a receives each triple's first-copy
   * position.
   */
  private final boolean findTriples(int index_a[] , int size){
    boolean found = false;
    while(!found && searchState[0] != 12){
      for(int j =0; j< size ; j++){
        index_a[j] = this.findCardOfRank(searchState[0]-j);
        if(index_a[j] == -1){
          found = false;
          searchState[0]++;
          break;
        }else if(this.seats[0].handCount-index_a[j]<3){
          found = false;
          searchState[0]++;
          break;
        }else if((handCards[index_a[j]].rank == this.handCards[index_a[j]+1].rank )
      && handCards[index_a[j]].rank == this.handCards[index_a[j]+2].rank){
          found = true;
          continue;
        }else{
          found = false;
          searchState[0]++;
          break;
        }
     }
    }
    return found;
  }
  
  /**
   * Collects every hand position outside the chosen triples into swap, in hand order, and fills
   * the first array with the leader's extra-card count taken from its tail; searchState[1] shifts
   * that window one step toward the front per call. Example: 10 cards, 2 triples, 2 extras: swap
   * holds 4 positions, and calls take swap[3] and swap[2], then swap[2] and swap[1], then swap[1]
   * and swap[0].
   */
  private final boolean findAttachments(int index_a[],final int index_b[],final int size){
    int swap[] = new int[26];
    int index2=0;
    for(int i = 0; i< this.seats[0].handCount;i++){
      if(this.containsCard(index_b,i,size)) continue;
      swap[index2] = i;
      index2++;
     }
    
    final int count = this.seats[this.lastLeader].playedCount-size*3;
    if(this.searchState[1] == -1){
      for(int k = 0; k<count ; k++){
        index_a[k] = swap[seats[0].handCount-size*3-1-k];
      }
      searchState[1] = 0;
    }else{
      for(int k = 0;k < count;k++){
        index_a[k] = swap[seats[0].handCount-size*3-1-k-searchState[1]-1];
      }
      searchState[1]++;
    }
    return true;
 }
  
 private final boolean containsCard(final int index_b[],final int card, final int size){
   for(int i = 0 ; i <size ; i++){
    if(index_b[i]== card
      || index_b[i]+1 == card
      || index_b[i]+2 == card)
      return true;
   }
    return false;
  
 }
  
  private final boolean advanceSearch(final int index_a[],final int index_b[]){
    final int count = countTriples();
    final int j = seats[lastLeader].playedCount-count*3;
    final int swapSize =seats[0].handCount;
    // Once the window reaches the front of the attachment list it resets and the top triple rank
    // moves up; the search fails only past rank 12. In the example above j = 2 and handCount - 6 =
    // 4, so after the third suggestion 2 + 2 >= 4 resets it.
    if(searchState[1]+j >= swapSize-count*3){//terminate
      searchState[1] =-1;
      searchState[0]++;
      if(searchState[0]> 12) return false;      
    }
    return true;
  }
  
  private final boolean playAirplane(){
    final int index_a[] = new int[26];
    final int index_b[] = new int[26];
    final int size = this.countTriples();
    final int cnCard = this.seats[0].handCount;
    this.refreshCards();
    // A hand with fewer cards than the leader played cannot answer, so the phase ends at once.
    if(cnCard < this.seats[lastLeader].playedCount){
      this.myTurnActive = false;
      this.wantsPass = false;
      this.lostRound = true;
      this.endedFlag = false;
      this.currentRank = -1;
      for(int i = 0;i<4;i++){
      	this.straightStart[i] = -1;
      	this.straightStart[i+4] = -1;
      }
      for(int i = 0;i<2;i++){
        this.searchState[i] = -1;
      }
      return false;     
    }else{
      // A fresh search starts one rank above the leader's first card.
      if(searchState[0] == -1 ){
        searchState[0] = seatCards[lastLeader][0].rank+1; 
      }
      if(!findTriples(index_a,size)){
        this.myTurnActive = false;
        this.wantsPass = false;
        this.lostRound = true;
        this.endedFlag = false;
        this.currentRank = -1;
        for(int i = 0;i<4;i++){
        	this.straightStart[i] = -1;
        	this.straightStart[i+4] = -1;
        }
        for(int i = 0;i<2;i++){
          this.searchState[i] = -1;
        }
        return false;        
      }
      if(!findAttachments(index_b,index_a,size)){
        this.myTurnActive = false;
        this.wantsPass = false;
        this.lostRound = true;
        this.endedFlag = false;
        this.currentRank = -1;
        for(int i = 0;i<4;i++){
        	this.straightStart[i] = -1;
        	this.straightStart[i+4] = -1;
        }
        for(int i = 0;i<2;i++){
          this.searchState[i] = -1;
        }
        return false;        
      }
      
      for(int k = 0 ; k < size; k++){
        handCards[index_a[k]].select();
        handCards[index_a[k]+1].select();
        handCards[index_a[k]+2].select();
      }
      for(int k = 0 ; k <this.seats[lastLeader].playedCount-size*3;k++){
        handCards[index_b[k]].select();
      }
      if(!advanceSearch(index_a,index_b)){
        this.myTurnActive = false;
        this.wantsPass = false;
        this.lostRound = true;
        this.endedFlag = false;
        this.currentRank = -1;
        for(int i = 0;i<4;i++){
        	this.straightStart[i] = -1;
        	this.straightStart[i+4] = -1;
        }
        for(int i = 0;i<2;i++){
          this.searchState[i] = -1;
        }
        return false;        
      }      
      return true;
    }
  }
  
  private final boolean playStraight(){
    int finding=0;
    if(this.currentRank == -1){
      finding = seatCards[lastLeader][0].rank;
    }else{
      finding = this.currentRank;
    }
    this.refreshCards();
    int index[] = new int[26];
    int flag = 0;
    // Tries each top rank from just above the leader's (or the last suggestion) up to 11, taking
    // the first card of each rank the run needs. A candidate is kept only when its suits are
    // mixed, so a run that is all one suit is skipped.
    while(finding != 11){
      flag = 1;
      finding = finding+1;
      for(int i = 0; i < this.seats[lastLeader].playedCount; i++){
        index[i] = this.findCardOfRank(finding-i);
      }
      for(int i = 0; i < this.seats[lastLeader].playedCount; i++){
        if(index[i] == -1){
          flag = 0;
          break;
        }
      }
      // flag is reused here: it stays 1 only if some card's suit differs from the first card's.
      if(flag != 0){
        flag = 0;
        final int suit = this.handCards[index[0]].suit;
        for(int i = 1; i < this.seats[lastLeader].playedCount; i++){
          if(this.handCards[index[i]].suit != suit){
            flag = 1;
            break;
          }
        }
      }
      if(flag != 0) break;
    }
    // Failure leaves currentRank as it was and turns on the 10-7-2 phase.
    if(flag == 0 && finding == 11){
      this.myTurnActive = false;
      this.wantsPass = false;
      this.lostRound = true;
      this.endedFlag = false;
      return false;
    }
    this.currentRank = finding;
    for(int i = 0; i < this.seats[lastLeader].playedCount; i++){
      this.handCards[index[i]].select();
    }
    return true;
  }
  
  /**
   * Looks suit by suit, from the resume suit up to 3, for a one-suit run of the leader's length
   * with a top rank above the last suggestion (or the leader's) and at most 11. The suit and top
   * rank found become the resume point, so the next call first tries a higher run in that suit.
   */
  private final boolean playStraightFlush(){
    int index_a[] = new int[26];
    int finding=0;
    int flag = 0;
    int startSuit = 0;
    int rank=0;
    if(currentRank == -1){
      finding = seatCards[lastLeader][0].rank;
    }else{
      finding = currentRank;
    }
    if(sequenceStart == -1){
      startSuit = 0;
    }else startSuit = sequenceStart;
    this.refreshCards();
    int suit = startSuit - 1;
    if(suit < -1){
      suit = -1;
    }
    while(suit < 3){
      suit++;
      if(suit == startSuit){
        rank = finding;
      }else if(suit<startSuit){
        rank = finding;
      }else{
        rank = finding;
      }
      while(rank != 11){
        flag = 1;
        rank = rank+1;
        for(int k=0;k<this.seats[this.lastLeader].playedCount;k++){
          index_a[k] = this.findCardAt(rank - k,suit);
        }
        for(int k=0;k<this.seats[this.lastLeader].playedCount;k++){
          if(index_a[k]== -1){
            flag = 0;
            break;
          }
         }
        if(flag == 1)  break;
      }
      if(flag == 1) break;
    }
    if(flag == 0 && rank == 11){
      this.myTurnActive = false;
      this.wantsPass = false;
      this.lostRound = true;
      this.endedFlag = false;
      return false;      
    }
    this.currentRank = rank;
    this.sequenceStart = suit;
    for(int k = 0 ; k <this.seats[lastLeader].playedCount;k++){
      this.handCards[index_a[k]].select();
    }
    return true;
  }
  
  private final int findCardAt(final int rank,final int suit){
    // First hand position holding both the rank and the suit, -1 if none.
    int n = this.seats[0].handCount;
    for(int i = 0; i< n ; i++){
      if (handCards[i].rank == rank && handCards[i].suit == suit) {
        return i;
      }else continue;
    }
    return -1;
  }
  
  private final boolean playSpecialPlay(){
    final int n = this.seats[0].handCount;
    int kind = 0;
    int startSuit = -1;
    int index[] = null;
    final int count = this.seats[this.lastLeader].playedCount;
    // Kind 2 when the leader played a one-suit 10-7-2, 1 when a mixed one, 0 for anything else.
    if(count == 3){
      if(this.seatCards[this.lastLeader][0].rank ==10 
        && this.seatCards[this.lastLeader][1].rank ==7
        && this.seatCards[this.lastLeader][2].rank ==2){
        if(this.seatCards[this.lastLeader][0].suit == this.seatCards[this.lastLeader][1].suit
           && this.seatCards[this.lastLeader][0].suit == this.seatCards[this.lastLeader][2].suit){
          kind = 2;
        }else kind = 1;
      }else kind = 0;
    }else kind = 0;
    this.refreshCards();
    // Against anything else any 10, 7 and 2 will do; later calls step through the combinations
    // with the 2 changing fastest, then the 7, then the 10. Example with two 10s, one 7 and two
    // 2s: (0,0,0), (0,0,1), (1,0,0), (1,0,1), then the phase ends.
    if(kind == 0){
      int tens = 0;
      int sevens = 0;
      int twos = 0;
      int index_10[] = new int[26];
      int index_7[] = new int[26];
      int index_2[] = new int[26];
      for(int i = 0;i < n;i++){
        if(this.handCards[i].rank == 2){
          index_2[twos] = i;
          twos++;
        }
        if(this.handCards[i].rank == 7){
          index_7[sevens] = i;
          sevens++;
        }
        if(this.handCards[i].rank == 10){
          index_10[tens] = i;
          tens++;
        }
       }
      // Missing any of the three ranks moves straight on to the bomb phase.
      if(tens ==0 || sevens ==0 || twos ==0){
        this.myTurnActive = false;
        this.wantsPass = false;
        this.lostRound = false;
        this.endedFlag = true;
        this.currentRank = -1;
        this.tenIndex = -1;
        this.sevenIndex = -1;
        this.twoIndex = -1;
        this.sequenceStart = -1;
        return false;
      }
      if(this.tenIndex == -1){
        this.handCards[index_10[0]].select();
        this.handCards[index_7[0]].select();
        this.handCards[index_2[0]].select();
        this.tenIndex = 0;
        this.sevenIndex = 0;
        this.twoIndex = 0;
        return true;
      }else{
        this.twoIndex++;
        if(twoIndex >= twos){
          this.twoIndex = 0;
          this.sevenIndex++;
        }
        if(sevenIndex >= sevens){
          this.sevenIndex=0;
          this.tenIndex++;
        }
        if(tenIndex >= tens){
          this.myTurnActive = false;
          this.wantsPass = false;
          this.lostRound = false;
          this.endedFlag = true;
          this.currentRank = -1;
          this.tenIndex = -1;
          this.sevenIndex = -1;
          this.twoIndex = -1;
          this.sequenceStart = -1;
          return false;
        }
        this.handCards[index_10[tenIndex]].select();
        this.handCards[index_7[sevenIndex]].select();
        this.handCards[index_2[twoIndex]].select();
        return true;
      }      
    }
    // Against a 10-7-2 only a one-suit set is offered, starting from suit 0 after a mixed lead,
    // from the leader's suit after a one-suit lead, or where the last call stopped.
    if(kind == 1){
      if(sequenceStart == -1) startSuit = 0;
      else startSuit = sequenceStart;
    }else if(kind == 2){
      if(sequenceStart == -1) startSuit = this.seatCards[this.lastLeader][0].suit;
      else startSuit = sequenceStart;
    }
    int suit = -1;
    index = new int[3];
    index[0] = -1;
    index[1] = -1;
    index[2] = -1;
    for(suit = startSuit ; suit <=3 ; suit++){
      index[0] = findCardAt(10,suit);
      index[1] = findCardAt(7,suit);
      index[2] = findCardAt(2,suit);
      if(index[0] != -1 && index[1] != -1 && index[2] !=-1){
        // The resume suit is stored one past the suit found, so the next call goes on with the
        // following suits.
        suit++;
        break;
      }
    }
    // When no suit from the start onward holds all three, the phase ends and the bomb phase is
    // next.
    if(index[0] ==-1|| index[1] ==-1|| index[2]==-1){
      this.myTurnActive = false;
      this.wantsPass = false;
      this.lostRound = false;
      this.endedFlag = true;
      this.currentRank = -1;
      this.tenIndex = -1;
      this.sevenIndex = -1;
      this.twoIndex = -1;
      this.sequenceStart = -1;
      return false;
    }
    this.sequenceStart = suit;
    this.handCards[index[0]].select();
    this.handCards[index[1]].select();
    this.handCards[index[2]].select();
    return true;
  }
  
  private final boolean playBomb(){
    int starts[] = new int[26];
    int lengths[] = new int[26];
    int count[] = {0};
    this.refreshCards();
    // Lists every run of four or more equal ranks in hand; with none, the cycle starts over at the
    // same-type phase.
    boolean flag = this.findRunOfFour(count,starts,lengths);
    if(!flag){
      this.myTurnActive = true;
      this.wantsPass = false;
      this.lostRound = false;
      this.endedFlag = false;
      this.currentRank = -1;
     return false;
    }else{
      int runIndex = -1;
      // First call: against four or more of one rank, the last run that beats it; against anything
      // else, the last run. Later calls walk back one run each, with currentRank holding the run
      // index, and stepping below run 0 ends the phase. Example: runs 0 and 1 are offered as run
      // 1, then run 0, then the cycle restarts.
      if(this.currentRank == -1){
        if(this.seats[this.lastLeader].playedCount>=4 
        && this.allSameRank(this.seatCards[this.lastLeader],this.seats[this.lastLeader].playedCount)){
          runIndex = lastRunIndex(count,starts,lengths);
          if(runIndex == -1){
            this.myTurnActive = true;
            this.wantsPass = false;
            this.lostRound = false;
            this.endedFlag = false;
            this.currentRank = -1;
            return false; 
          }
        }else{
          runIndex = count[0]-1; 
        }
      }else{
        runIndex = this.currentRank - 1;
        if(runIndex <0){
          this.myTurnActive = true;
          this.wantsPass = false;
          this.lostRound = false;
          this.endedFlag = false;
          this.currentRank = -1;
          return false; 
        }
      }
      for(int i=0;i <lengths[runIndex];i++){
        this.handCards[starts[runIndex]+i].select();
      }    
      this.currentRank = runIndex;
      return true;
    } 
  }
  
  private final boolean findRunOfFour(int count[], int starts[], int lengths[]){
    final int number[]={0};
    final int length[] = {0};
    // Each findRunBlocks call resumes at the end of the previous run, so starts and lengths are
    // collected in hand order and count[0] ends as the number of runs.
    while(this.findRunBlocks(number, length)){
      starts[count[0]] = number[0];
      lengths[count[0]] = length[0];
      count[0]++;
    }
    if(count[0] == 0) return false;
    else return true;
  }  
  
/**
 * Scans from the end of the last run for adjacent equal ranks and stops at the first run of 4 or
 * more. Example: ranks 5, 5, 5, 5, 9, 9, 9, 9, 2 give start 0 length 4, then start 4 length 4,
 * then false. A run reaching the last card ends at n - 1.
 */
private final boolean findRunBlocks(final int number[],final int length[]){
    final int n = this.seats[0].handCount;
    int runLength = 1;
    int i=number[0]+length[0];
    while(i < n-1){
      if(this.handCards[i].rank == this.handCards[i+1].rank){
        runLength++;
        i++;
      }else{
        if(runLength >= 4) break;
        runLength = 1;
        i++;
      }
    }
    if(runLength<4) return false;
    else{
      number[0] = i+1-runLength; 
      length[0] = runLength;
      return true;
    }
 }
  
  /**
   * From the last run backward: a run of the same length wins when its rank is above the leader's
   * first card, a longer run wins outright; -1 when none does.
   */
  private final int lastRunIndex(int count[], int starts[], int lengths[]){
    for(int i=count[0]-1 ; i >-1;i--){
      if(lengths[i] == this.seats[this.lastLeader].playedCount){
        if(this.handCards[starts[i]].rank >this.seatCards[this.lastLeader][0].rank ) return i;
      }else if (lengths[i] > this.seats[lastLeader].playedCount) return i;
    }
    return -1;
  }
  
  /**
   * Selects a suggested hand that can follow the last played hand.
   */
public final boolean playSelected() {
    // The leader's hand is classified first; types 6, 11 and 12 skip the same-type search and hand
    // over at once, 6 to bombs, 11 to straight flushes and 12 to 10-7-2 sets.
    final int type = this.getCardType(this.seatCards[this.lastLeader], this.seats[this.lastLeader].playedCount);
    boolean found = false;
    boolean foundStraightFlush = false;
    boolean foundSpecial = false;
    boolean foundBomb = false;
    switch (type) {
      case 1: {//single
        if(myTurnActive && this.playSingle()) {
          found = true;
          this.actionFlags[0] = true;
        }
        break;
      }
      case 2: {//pair
        if(myTurnActive && this.playPair()) {
          found = true;
          this.actionFlags[0] = true;
        }
        break;
      }  
      case 3: {//triple
        if(myTurnActive && this.playTriple()) {
          found = true;
          this.actionFlags[0] = true;
        }
        break;
      }  
      case 4: {
        if(myTurnActive && this.playTripleCombo()) {
          found = true;
          this.actionFlags[0] = true;
        }
        break;
      }
      case 5: {
        if(myTurnActive && this.playTripleWithPair()){
          found = true;
          this.actionFlags[0] = true;
        }
        break;
      }       
      case 6: {//four of a kind
        if(myTurnActive == true || wantsPass ==true || lostRound == true){
          myTurnActive = false;
          wantsPass = false;
          lostRound = false;
          endedFlag = true;
        }
        break;
      }  
      case 7: {//pair chain
        if(myTurnActive && this.playPairChain()) {
          found = true;
          this.actionFlags[0] = true;
        }
        break;
      }  
      case 8: {//triple chain
        if(myTurnActive && this.playTripleChain()) {
          found = true;
          this.actionFlags[0] = true;
        }
        break;
      }
      case 9: {//airplane
        if(myTurnActive && this.playAirplane()){
          found = true;
          this.actionFlags[0] = true;
        }
        break;
      }
      case 10: {//straight
        if(myTurnActive && this.playStraight()){
          found = true;
          this.actionFlags[0] = true;
        }
        break;
      }
      case 11: {//straightflush
        if(myTurnActive) {
          myTurnActive = false;
          wantsPass = true;
          lostRound = false;
          endedFlag = false;
        }
        break;
      }
      case 12: {//10-7-2 special play
        if(myTurnActive == true || wantsPass ==true ){
          myTurnActive = false;
          wantsPass = false;
          lostRound = true;
          endedFlag = false;
        }
        break;
      }
      // Unclassifiable leads (0 or -1) change no flags and give false.
      default: {
        return false;
      }
    }
    // The later phases run in order within the same call, so a search that failed and handed over
    // above is followed at once by the next one.
    if(wantsPass && this.playStraightFlush()){
      foundStraightFlush = true;
      this.actionFlags[1] = true;
    }
    if(lostRound && this.playSpecialPlay()){
      foundSpecial = true;
      this.actionFlags[2] = true;
    }
    if(endedFlag && this.playBomb()){
      foundBomb = true;
      this.actionFlags[3] = true;
    }
    return found || foundStraightFlush || foundSpecial || foundBomb;
  }
  
  public final void submitHand() {
    if(!this.rulesOn) return;
    if(this.trueWatch){
      return;
    }
    // With nothing found but some phase successful earlier this turn, one more call is made, which
    // after a failed bomb phase starts again at the same-type search; its result is not checked.
    // With no success this turn the host reports that nothing can be played.
    if(!this.playSelected()){
      if(this.actionFlags[0] || this.actionFlags[1] || this.actionFlags[2] ||this.actionFlags[3]){
        this.playSelected();
      }else{
        this.host.showNoPlay();
        return;
      }
    }
    // The search marked its suggestion; the current selection is cleared, and each card with hover
    // set becomes selected.
    this.refreshSelection();
    for (int i = 0; i < this.seats[0].handCount; ++i) {
      if (this.handCards[i].hover) {
        this.handCards[i].setSelected(true);
      }
    }
  }
  
public final void refreshSelection() {
    for(int i=0;i < this.seats[0].handCount;i++){
      this.handCards[i].setSelected(false);
    }
    this.host.pendingCount = 0;
  }  
  
  /**
   * Returns false in these cases: fewer cards than the leader when under 3, a single or pair of
   * rank 12 met with the same count, four rank-12 cards, or a four-of-one-rank lead against
   * exactly 3 cards. Example: 2 cards against a 5-card lead give false. getCardType sorts the
   * leader's row in place.
   */
  public final boolean canSubmit() {
    final int handCount = this.seats[0].handCount;
    final int leaderCount = this.seats[this.lastLeader].playedCount;
    if(handCount < leaderCount && handCount < 3) {
      return false;
    }
    if(handCount == 1 && handCount == leaderCount) {
      final CardSprite[] seatCard = this.seatCards[this.lastLeader];
      if (seatCard[0].rank == 12) {
        return false;
      }
    }
    if(handCount == 2 && handCount == leaderCount) {
      final CardSprite[] seatCard = this.seatCards[this.lastLeader];
      if (seatCard[0].rank == 12) {
        return false;
      }
    }
    if(this.getCardType(this.seatCards[this.lastLeader],leaderCount) == 6){
      CardSprite[] seatCard = this.seatCards[this.lastLeader];
      if (seatCard[0].rank == 12 && leaderCount == 4) {
        return false;
      }
      if(handCount==3){
        return false;
      }
    }
    return true;
  }
  
  public final void sendEnrollment() {
    // 28 bytes: the header with body length 20, then the local name bytes from offset 8.
    final Packet packet = new Packet(20 + 8);
    packet.writeInt(0, 538);
    packet.writeInt(4, 20);
    final byte[] nameIndex = ImageUtil.nameBytes(this.seats[0].name);
    packet.writeBytes(8, nameIndex, nameIndex.length);
    this.host.context.connection.send(packet.data, 0, 28);
  }
  
  private final boolean onSeatStatus(final Packet p) {
	  // Layout: result int at 8, state short at 12, a count byte at 14 and the name in 20 bytes
	  // from 16.
	  int result = p.readInt(8);
	  int state = p.readShort(12);
	  byte count = p.readByte(14);
	  byte[] array = new byte[20];
	  p.readBytes(16, array, 20);
	  int seatIdx = this.seatIndexByName(ImageUtil.indexOfName(array));
	  if (seatIdx == -1) return true;
	  // Status 64, set by onEntrustedResult, is final here: such seats ignore further updates.
	  if (this.seats[seatIdx].status == 64)return true;

	  if (1 == result) {
	  	  
	      // State 0 gives status 1 and, for the local player outside readOnly, shows button 9 and
	      // hides 10; any other state gives status 32, the reverse buttons, waitingFlag, and adds
	      // the count to trusteeCount.
	      if (state == 0) {
	        this.seats[seatIdx].status = 1;
	        if (this.seats[seatIdx].uid == this.host.context.localUid && !this.host.context.readOnly) {
	          this.host.waitingFlag = false;
	          this.host.commandButtons[9].visible = true;
	          this.host.commandButtons[9].enabled = true;
	          this.host.commandButtons[10].visible = false;
	          this.host.commandButtons[10].enabled = false;
	          this.host.refreshButtons();
	        }
	      } else {	        
	        this.seats[seatIdx].status = 32;
	        if (this.seats[seatIdx].uid == this.host.context.localUid && !this.host.context.readOnly) {
	          this.host.waitingFlag = true;
	          this.host.commandButtons[9].visible = false;
	          this.host.commandButtons[9].enabled = false;
	          this.host.commandButtons[10].visible = true;
	          this.host.commandButtons[10].enabled = true;
	          this.host.refreshButtons();
	          trusteeCount += count;
	        }
	      }	
	      this.host.repaintRegion(10);
	    }
	    return true;
	}
  
  private final boolean onEntrustedResult(Packet packet)
  {
    // Result 1 for the local seat (index 0, trueWatch off) leaves through the shared handler and
    // returns at once; for another seat it sets status 64. Any other result shows a failure
    // notice. The repaint and 3-second wait follow in every case except the leave.
    int result = packet.readInt(8);
    byte[] array =new byte[20];
    packet.readBytes(12, array, 20);
    int seatIdx = seatIndexByName(ImageUtil.indexOfNameAt(array,0));
    if(1 == result)
    {
      if(seatIdx==0 && !trueWatch)
      {
        ImageUtil.handler.leave();
        return true;
      }
      if(seatIdx != -1)
      {
        seats[seatIdx].status = 64;
      }
    }else{
      new MessageDialog().showOn("提示", "托管退出失败, 您不能托管退出!", host);
    }
    this.host.repaint();
    ImageUtil.requestWait(3);
    return true;
  }
  
  public final int seatIndexByName(String strUserName){
    for (int i = 0; i < 4; ++i) {
      // Matches against each seat's player.name, not seats[i].name; -1 when none matches.
      if(strUserName.equals(seats[i].player.name)) return i;
    }
    return -1; 
  }
  
  public final void trusteeAction(final boolean b)
  {
    if(trueWatch || watchMsg) return;
    confirmTrustee(b);
  }
  
  public final void confirmTrustee(final boolean b) {
    // Entering asks for confirmation through dialog 31 unless trusteeRequested is already set, in
    // which case nothing happens here. Leaving is refused once trusteeCount exceeds 4, otherwise
    // it asks through dialog 30.
    if (b) {
      if (!this.trusteeRequested) {
        ImageUtil.confirm("提示", "您将进入服务器托管状态,继续吗?", this.host, 31);
        return;
      }
    } else if (this.trusteeCount > 4) {
      ImageUtil.alert("提示", "您在这局游戏的托管次数超过3,不能再解除托管。");
      return;
    }
    else{
      new MessageDialog().ask("提示", "您将解除服务器托管状态,继续吗?", this.host, 30);
    }
  }
  
  /**
   * Sends a trustee request with the given mode for the local player.
   */
  public final boolean sendTrustRequest(int mode) {
    // 32 bytes: mode at 8 and the local name bytes from 12, sent through sendPacket rather than
    // the raw send.
    Packet packet = new Packet(32);
    packet.writeInt(0, 539);
    packet.writeInt(4, 24);
    packet.writeInt(8, mode);
    byte[] nameArr = ImageUtil.nameBytes(seats[0].name);
    packet.writeBytes(12, nameArr, nameArr.length);
    return this.host.context.connection.sendPacket(packet, -1);
  }
  
  private final void onSeatFlags(final Packet packet) {
    // Entries of 24 bytes start at offset 20: a name, then the status int at +20; the count at 16
    // is capped by the data length. Example: 3 entries sit at 20, 44 and 68 and need at least 92
    // bytes.
    final int j = packet.readInt(16);
    int offset = 20;
    for(int i=0;i < j && offset + 24 <= packet.data.length;i++){
      for(int k=0; k < 4; k++){
        if(seats[k].name.compareTo(packet.readName(offset))==0){
          seats[k].status = packet.readInt(offset+20);
          // Status 32 on the local seat puts the host into its waiting state, as onSeatStatus
          // does.
          if(seats[k].uid == host.context.localUid && seats[k].status == 32) this.host.waitingFlag = true;
        }
      }
      offset+=24;
    }
  }
}
