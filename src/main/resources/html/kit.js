// The explain kit, inlined into the head of every page the app shows (see HtmlKit.KIT).
// It is packed onto one line: after these leading lines, no line comments, a semicolon after every
// statement. The app shows the page in a frame; cite and ask reach it by parent.postMessage.
window.explain = {
  get reducedMotion() {
    return window.matchMedia('(prefers-reduced-motion: reduce)').matches;
  },
  cite(path, line) {
    parent.postMessage({ explain: 'cite', path: path, line: line }, '*');
  },
  ask(question) {
    parent.postMessage({ explain: 'ask', question: question }, '*');
  },
  timeline(options) {
    const last = options.steps - 1;
    const bar = document.createElement('div');
    bar.style.cssText = 'display: flex; gap: 8px; margin-top: 12px; font-family: var(--sans);';
    const button = (label, action) => {
      const b = document.createElement('button');
      b.type = 'button';
      b.textContent = label;
      b.style.cssText = 'background: var(--surface); color: var(--text); border: 1px solid var(--line); ' +
        'border-radius: var(--r); padding: 4px 12px; font: inherit; cursor: pointer;';
      b.addEventListener('click', action);
      bar.appendChild(b);
      return b;
    };
    let step = 0;
    let timer = null;
    const stop = () => clearInterval(timer);
    const go = (i) => {
      step = Math.max(0, Math.min(last, i));
      back.disabled = step === 0;
      next.disabled = play.disabled = step === last;
      [back, play, next].forEach((b) => { b.style.opacity = b.disabled ? '0.5' : '1'; });
      options.show(step);
    };
    const back = button('Back', () => { stop(); go(step - 1); });
    const play = button('Play', () => {
      stop();
      if (explain.reducedMotion) {
        go(last);
        return;
      }
      timer = setInterval(() => {
        go(step + 1);
        if (step === last) stop();
      }, 1000);
    });
    const next = button('Next', () => { stop(); go(step + 1); });
    const start = () => {
      document.body.appendChild(bar);
      go(0);
    };
    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
    else start();
  },
};
document.addEventListener('click', (event) => {
  const cited = event.target.closest && event.target.closest('[data-cite]');
  if (!cited) return;
  const text = cited.getAttribute('data-cite');
  const at = text.lastIndexOf(':');
  explain.cite(text.slice(0, at).trim(), parseInt(text.slice(at + 1), 10));
});
